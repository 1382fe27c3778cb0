/*
 * Wraps a tinylog FileWriter so that, before that writer is built, the current log file may be
 * packed into a one-entry zip backup and then removed. The constructor reads a size limit and a
 * file name from the properties and asks SizePolicy whether the file may continue. Only when it
 * may not does the code write the zip and delete the log. Any failure there is swallowed, and the
 * FileWriter is still created in finally. Every Writer call then passes straight to that
 * FileWriter, and the property keys and backup suffix come from decodeSegments.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.ApplicationManagerImpl
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.tinylog.core.LogEntry
import org.tinylog.core.LogEntryValue
import org.tinylog.policies.SizePolicy
import org.tinylog.writers.FileWriter
import org.tinylog.writers.Writer

/**
 * Writer that delegates to @[org.tinylog.writers.FileWriter]. On creation the current log file
 * is zipped into a backup when @[org.tinylog.policies.SizePolicy] says a new file has to be started.
 */
class FileWithBackupWriter(properties: Map<String, String>) : Writer {

    private val writer : FileWriter

    init {
        ToolboxEntry.getManagers()
        try {
            val size = properties.getOrDefault(strings[3], strings[4])
            // The !! throws when the name key is absent; the catch below absorbs that, so no
            // backup happens but the FileWriter is still attempted.
            val filename = properties[strings[1]]!!

            backupIfNeeded(size, filename)
        } catch (throwable: Throwable) {
            // a failed backup must not keep the writer from being created
        } finally {
            // Assigning in finally sets the val on every path, whether the backup succeeded or
            // threw.
            writer = FileWriter(properties)
        }
        if (ApplicationManagerImpl.getInstance() != null) {
            ToolboxEntry.setManagers(arrayOfNulls<ApplicationManagerImpl>(1))
        }
    }

    override fun getRequiredLogEntryValues(): Collection<LogEntryValue> {
        return writer.requiredLogEntryValues
    }

    override fun write(logEntry: LogEntry) {
        writer.write(logEntry)
    }

    override fun flush() {
        writer.flush()
    }

    override fun close() {
        writer.close()
    }

    companion object {

        // returns true if the log file was zipped into a backup and deleted
        fun backupIfNeeded(size: String, filename: String) : Boolean {
            val impls = ToolboxEntry.getManagers()
            // A false answer from SizePolicy means a new file has to start, which is the only case
            // that triggers a backup.
            val shouldBackup = !SizePolicy(size).continueExistingFile(filename)
            if (shouldBackup) {
                val currentLog = File(filename)
                val newLog = File(filename + checkMessages[0])
                // An earlier backup with the same name is removed first, so the new zip replaces
                // it.
                if (newLog.exists()) {
                    newLog.delete()
                }
                FileOutputStream(newLog).use { fos ->
                    val zos = ZipOutputStream(fos)
                    zos.use {
                        zos.putNextEntry(ZipEntry(currentLog.name))
                        // readBytes loads the whole log into memory before writing it into the zip
                        // entry.
                        zos.write(currentLog.readBytes())
                        zos.closeEntry()
                    }
                }
                // Reached only after both streams have closed without error; if the zip write
                // throws, the original log is left in place.
                currentLog.delete()
            }

            if (impls != null) {
                ApplicationManagerImpl.setState("")
            }

            return shouldBackup
        }

        private val checkMessages: Array<String> =
            decodeSegments("K(/h", 4, 125, 0x60, intArrayOf(24, 47, 59, 101, 45, 125, 96)).toTypedArray()
    }
}

private val outerTable = intArrayOf(22, 33, 25, 5, 2, 123, 64)

private val strings: Array<String> =
    (decodeSegments("-Gdcb\u000d7,\u0004c[fs", 8, 19, 0x40, outerTable) + decodeSegments("I}M\u0004V{PS\u0004\u0014\"GT", 3, 51, 0x40, outerTable)).toTypedArray()

// Splits a blob of length-prefixed segments (the first length is given) and XOR-decodes each segment
private fun decodeSegments(blob: String, firstLength: Int, seed: Int, mask: Int, table: IntArray): List<String> {
    // After the first segment, each segment is preceded by one char whose code gives its length.
    // The loop decodes a segment, advances past it, and then reads the next length until the blob
    // is used up.
    val result = ArrayList<String>()
    var length = firstLength
    var index = 0
    while (true) {
        val chars = blob.substring(index, index + length).toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor mask).toChar()
        }
        for (i in chars.indices) {
            // Each char is XORed with seed XOR table[i % 7], so the key pattern repeats every
            // seven positions.
            chars[i] = (chars[i].code xor (seed xor table[i % 7])).toChar()
        }
        result.add(String(chars).intern())
        index += length
        if (index >= blob.length) {
            break
        }
        length = blob[index].code
        index++
    }
    return result
}
