package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationMajorVersion
import com.jetbrains.toolbox.datamodel.ApplicationPackage
import com.jetbrains.toolbox.datamodel.ApplicationPackageType
import com.jetbrains.toolbox.datamodel.IntelliJPlatform
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemoteOs
import com.jetbrains.toolbox.datamodel.jsonx
import unnamed.UIApiConnector
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals

class ModelTest {
    private fun item(type: String, code: String, build: String) = RemoteFeedItem(
        productCode = type, build = build, displayVersion = build, name = type,
        `package` = ApplicationPackage(RemoteOs.Linux, ApplicationPackageType.TarGz, 10, "https://services.invalid/$type-$build.tar.gz", "bin/$type.sh"),
        majorVersion = ApplicationMajorVersion("1", 100), intelliJPlatform = IntelliJPlatform(code),
    )

    private val locals = object : LocalChannelProvider {
        override fun getChannel(dir: File, applicationId: String, channelId: String, detected: Boolean) =
            LocalChannel(detected, dir, applicationId, channelId, false)
        override fun isInstalling(channel: LocalChannel) = false
    }

    @Test
    fun `the model holds the installed, detected and available tools with their default updates`() {
        val home = Files.createTempDirectory("model-home").toFile()
        System.setProperty("user.home", home.path)
        val feed = listOf(item("editor", "ED", "1.0.0"), item("editor", "ED", "1.0.1"), item("notes", "NT", "2.0.1"), item("viewer", "VW", "3.0.0"))

        val build = File(home, "tools/apps/editor/ch-0/1.0.0").apply { mkdirs() }
        LocalFeedItem.getFeedItemFile(build).writeText(jsonx.encodeToString(RemoteFeedItem.serializer(), feed[0]))
        File(home, "tools/apps/editor/ch-0/1.0.1-broken").mkdirs()
        LocalFeedItem.getFeedItemFile(File(home, "tools/apps/editor/ch-0/1.0.1-broken")).writeText("not json")
        val installed = LocalApplicationsFeedLoader(File(home, "tools")).start(locals)

        val notes = File(home, "elsewhere/notes").apply { File(this, "bin").mkdirs() }
        File(notes, "bin/notes.sh").writeText("#!/bin/sh\n")
        File(notes, "build.txt").writeText("NT-2.0.0")
        val detected = object : DetectedApplicationsScanner(locals) {
            override fun scan() = scanApplicationByInstallDir(notes.path)
        }.start(feed)

        val settings = SettingsManagerImpl(UIApiConnector())
        val histories = object : LocalApplicationsHistoryHolder {
            override fun getHistory(channel: LocalChannel) = LocalApplicationsHistory.fromFile(File(channel.channelDirectory, "history.json"))
            override fun deleteEntry(channel: LocalChannel) {}
        }
        val model = ApplicationManagerModelBuilder(settings, ChannelSettingsManager(), histories, locals)
            .buildModel(feed, emptyList(), emptyList(), installed, detected, detected, emptyList())
            .toJSON(ApplicationPendingActions(ProgressManagerImpl()))

        assertEquals(listOf("editor" to "1.0.1"), model.online.map { it.item.applicationType to it.defaultUpdate?.item?.build })
        assertEquals(listOf("notes" to "2.0.1"), model.detected.map { it.item.applicationType to it.defaultUpdate?.item?.build })
        assertEquals(listOf("editor", "notes", "viewer"), model.remote.map { it.item.applicationType })
        assertEquals(emptyList(), model.offline)
        val json = jsonx.encodeToJsonElement(ModelJson.serializer(), model).jsonObject
        assertEquals("1.0.1", json["online"]!!.jsonArray[0].jsonObject["defaultUpdate"]!!.jsonObject["item"]!!.jsonObject["build"]!!.jsonPrimitive.content)
    }
}
