/*
 * Keeps one master process per uniqueKey and lets other processes pass it text messages through
 * files. isMasterInstance tries a non-blocking lock on a lock file and caches it, so later calls
 * only report whether that lock is still valid. A failed attempt closes the channel. A sender
 * writes a .tmp file and then atomically renames it to .msg, so a .msg name appears only after its
 * text is complete. The master's checkForMessage reads and deletes every .msg file, then passes
 * their contents to onMessage sorted by file name.
 */
package com.jetbrains.toolbox

import java.io.File
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.nio.file.Files

class SingleApplicationInstanceController(private val uniqueKey: String) {
    /** Where the master instance gets the messages of the other instances. */
    var onMessage: (String) -> Unit = {}

    private val directory: File get() = StandardPaths.appLocalDataLocationFile
    private val inbox: File get() = directory / "$uniqueKey.messages"
    private var lock: FileLock? = null

    fun isMasterInstance(): Boolean {
        lock?.let { return it.isValid }
        directory.mkdirs()
        val channel = FileChannel.open((directory / "$uniqueKey.lock").toPath(),
            StandardOpenOption.CREATE, StandardOpenOption.WRITE)
        lock = try { channel.tryLock() } catch (e: OverlappingFileLockException) { null }
        if (lock == null) channel.close()
        return lock != null
    }

    fun sendMessageToMasterInstance(message: String): Boolean {
        inbox.mkdirs()
        val name = "${System.nanoTime()}-${ProcessHandle.current().pid()}"
        val temp = inbox / "$name.tmp"
        temp.writeText(message)
        Files.move(temp.toPath(), (inbox / "$name.msg").toPath(), StandardCopyOption.ATOMIC_MOVE)
        return true
    }

    fun messageAvailable(messages: Map<String, String>) {
        messages.toSortedMap().values.forEach { onMessage(it) }
    }

    fun checkForMessage() {
        val files = inbox.listFiles { file -> file.name.endsWith(".msg") } ?: return
        val messages = files.associate { file -> file.name to file.readText().also { file.delete() } }
        if (messages.isNotEmpty()) messageAvailable(messages)
    }
}
