package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationMajorVersion
import com.jetbrains.toolbox.datamodel.ApplicationPackage
import com.jetbrains.toolbox.datamodel.ApplicationPackageType
import com.jetbrains.toolbox.datamodel.IntelliJPlatform
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemoteOs
import kotlinx.coroutines.runBlocking
import unnamed.UIApiConnector
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class OSIntegrationTest {
    private fun installedEditor(home: File, channelId: String): LocalFeedItem {
        val feedItem = RemoteFeedItem(
            productCode = "editor", build = "1.0.0", displayVersion = "1.0", name = "Editor",
            `package` = ApplicationPackage(RemoteOs.Linux, ApplicationPackageType.TarGz, 10, "https://services.invalid/e.tar.gz", "bin/editor.sh"),
            majorVersion = ApplicationMajorVersion("1", 100), intelliJPlatform = IntelliJPlatform("ED"),
        )
        val channel = File(home, "apps/editor/$channelId")
        val build = File(channel, "1.0.0").apply { File(this, "bin").mkdirs() }
        File(build, "bin/editor.sh").apply { writeText("#!/bin/sh\necho editor \"$@\"\n"); setExecutable(true) }
        return LocalFeedItem.localApplication(feedItem, build.path, build.path, LocalChannel(false, channel, "editor", channelId, false))
    }

    @Test
    fun `installing a tool writes its shell script and desktop entry, uninstalling removes them`() = runBlocking {
        val home = Files.createTempDirectory("os-home").toFile()
        System.setProperty("user.home", home.path)
        val settings = SettingsManagerImpl(UIApiConnector())
        val channelSettings = ChannelSettingsManager()
        val scripts = OSShellLaunchers(settings, OSShellLaunchersScriptNameResolver(ApplicationManagerModelHolderImpl(), channelSettings))
        val links = OSIntegrationManagerLinux(CommandLine(emptyArray()), logsDirectory).createActivationHandler(channelSettings, settings)
        val item = installedEditor(home, "ch-1")

        for (handler in listOf(scripts, links)) handler.onApplicationInstalled(item)
        val script = File(settings.shellLinksFolderOrDefault, "editor1")
        val output = ProcessBuilder("sh", script.path, "a b").redirectErrorStream(true).start().inputStream.reader().readText()
        assertEquals("editor a b\n", output)
        val entries = StandardPaths.applicationsLocationFile.listFiles().orEmpty().filter { it.name.endsWith(".desktop") }
        assertEquals(1, entries.size)
        assertTrue(entries[0].readText().contains("Exec=${File(item.installDir, "bin/editor.sh").canonicalPath} %u"))

        channelSettings.updateSettings(item.channel) { it.customName = "My editor" }
        links.onApplicationRefresh(item)
        assertTrue(entries[0].readText().contains("Name=My editor\n"))

        for (handler in listOf(scripts, links)) handler.onApplicationUninstalled(item)
        assertFalse(script.exists())
        assertFalse(entries[0].exists())
    }

    @Test
    fun `integrating the app writes its desktop file, icon and autostart entry, autorun off removes the entry`() {
        val home = Files.createTempDirectory("os-home").toFile()
        System.setProperty("user.home", home.path)
        val installed = File(StandardPaths.appLocalDataLocationFile, "bin/devtools").apply { parentFile.mkdirs(); writeText("#!/bin/sh\n") }
        val manager = OSIntegrationManagerLinux(CommandLine(arrayOf("--integrate")), logsDirectory, installed.path)

        manager.performStartupTasks { true }
        val desktopFile = File(StandardPaths.applicationsLocationFile, "devtools.desktop")
        assertTrue(desktopFile.readText().contains("Exec=${StandardPaths.applicationFile.absolutePath} %u\n"))
        assertTrue(File(OSLinksLinux.iconFilename).length() > 0)
        val autostart = File(StandardPaths.configLocationFile, "autostart/devtools.desktop")
        assertTrue(autostart.readText().contains(" --minimize %u\n"))

        manager.ensureAutorun(false)
        assertFalse(autostart.exists())
        assertTrue(desktopFile.exists())
    }
}
