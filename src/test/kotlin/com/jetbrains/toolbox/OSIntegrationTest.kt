/*
 * Checks what the program writes into the desktop: for a tool, its desktop entry and shell script,
 * which must follow a change of install_location and disappear on uninstall; for the app itself,
 * its desktop file, icon and autostart entry, and removing autostart when autorun is turned off.
 * All paths come from StandardPaths, read after user.home points at a temporary folder.
 */
package com.jetbrains.toolbox

import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class OSIntegrationTest {
    @Test
    fun `a tool's desktop entry and shell script follow a move of the install location and go with the uninstall`() =
        withJoinedServices { api, _, home ->
            api.request("refresh", "{}")
            api.request("install", """{"applicationType":"sample-editor","build":"1.0.0"}""")
            val moved = File(home, "tools")
            // Changing install_location moves the build, and the desktop entry and script must be
            // rewritten to the new path.
            api.request("updateSettings", """{"settings":{"install_location":"${moved.path}"}}""")
            val build = File(moved, "apps/sample-editor/ch-0/1.0.0/bin/sample-editor.sh").path
            // The tool's desktop entry must be the only file in the applications folder.
            val entry = StandardPaths.applicationsLocationFile.listFiles()!!.single()
            assertTrue(entry.readText().contains("Exec=$build %u"), entry.readText())
            val scripts = File(StandardPaths.appLocalDataLocationFile, "scripts")
            assertTrue(File(scripts, "sample-editor").readText().contains("exec \"$build\""))

            val channel = """"applicationType":"sample-editor","channelId":"ch-0""""
            // Setting shellScript renames the script, so the folder then holds only the new name.
            api.request("toolSettings", """{$channel,"settings":{"shellScript":"mt"}}""")
            assertEquals(listOf("mt"), scripts.list()!!.toList())
            api.request("uninstall", "{$channel}")
            assertEquals(emptyList(), scripts.list()!!.toList())
            assertFalse(entry.exists())
        }

    @Test
    fun `integrating the app writes its desktop file, icon and autostart entry, autorun off removes the entry`() {
        val home = Files.createTempDirectory("os-home").toFile()
        System.setProperty("user.home", home.path)
        val installed = File(StandardPaths.appLocalDataLocationFile, "bin/devtools").apply { parentFile.mkdirs(); writeText("#!/bin/sh\n") }
        // The file under bin/devtools in the local data folder is given to the manager as the
        // installed app's path.
        val manager = OSIntegrationManagerLinux(CommandLine(arrayOf("--integrate")), logsDirectory, installed.path)

        // With --integrate, the start-up tasks write the desktop file, the icon and the autostart
        // entry.
        manager.performStartupTasks { true }
        val desktopFile = File(StandardPaths.applicationsLocationFile, "devtools.desktop")
        assertTrue(desktopFile.readText().contains("Exec=${StandardPaths.applicationFile.absolutePath} %u\n"))
        assertTrue(File(OSLinksLinux.iconFilename).length() > 0)
        val autostart = File(StandardPaths.configLocationFile, "autostart/devtools.desktop")
        // The autostart entry starts the app with --minimize.
        assertTrue(autostart.readText().contains(" --minimize %u\n"))

        // Turning autorun off removes only the autostart entry; the desktop file stays.
        manager.ensureAutorun(false)
        assertFalse(autostart.exists())
        assertTrue(desktopFile.exists())
    }
}
