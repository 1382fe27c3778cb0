/*
 * Exercises the tool actions end to end. Each test points user.home at a fresh temporary folder
 * and the server URL at a local server, builds the full services, refreshes the feed, waits for
 * sample-editor in the model and installs build 1.0.0. The tests then send uninstall, run,
 * install-location and tool-setting requests as JSON text through the native API and check the
 * files on disk.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.entry.AppNativeApi
import com.jetbrains.toolbox.interop.cef.createToolboxServices
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import stubs.StandInServer
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ActionsTest {
    /** A fresh home with the sample editor installed from the stand-in; [check] gets the API, the home and the channel. */
    private fun withInstalledTool(check: (AppNativeApi, File, String) -> Unit) {
        val home = Files.createTempDirectory("actions-home").toFile()
        // Set before the services start so their files land under the temporary folder.
        System.setProperty("user.home", home.path)
        // Port 0 lets the server pick one; server.port gives the actual port used in the URL.
        StandInServer(0).use { server ->
            System.setProperty("server.url", "http://127.0.0.1:${server.port}")
            val api = CommandLine(arrayOf()).createToolboxServices()
            api.request("refresh", "{}")
            // Checks up to 100 times, sleeping 100 ms after each miss, so it waits about 10
            // seconds for the model to mention sample-editor.
            repeat(100) { if ("sample-editor" !in api.request("model", "{}")) Thread.sleep(100) }
            val reply = api.request("install", """{"applicationType":"sample-editor","build":"1.0.0"}""")
            val channel = Json.parseToJsonElement(reply).jsonObject["channelId"]!!.jsonPrimitive.content
            check(api, home, channel)
        }
    }

    /**
     * single() fails the test unless exactly one folder named 1.0.0 sits directly inside the
     * channel folder.
     */
    private fun buildDir(root: File, channel: String) = root.walkTopDown().single { it.isDirectory && it.name == "1.0.0" && it.parentFile.name == channel }

    @Test
    fun `uninstall refuses a channel whose build is a process's working folder`() = withInstalledTool { api, home, channel ->
        val build = buildDir(home, channel)
        // A process whose working folder is the build keeps that folder in use.
        val process = ProcessBuilder("sleep", "60").directory(build).start()
        try {
            assertTrue("error" in api.request("uninstall", """{"applicationType":"sample-editor","channelId":"$channel"}"""))
            assertTrue(build.exists())
        } finally {
            // Waiting for the process makes sure the folder is released before the second
            // uninstall.
            process.destroy(); process.waitFor()
        }
        assertFalse("error" in api.request("uninstall", """{"applicationType":"sample-editor","channelId":"$channel"}"""))
        // Uninstall removes the whole channel folder, not only the build.
        assertFalse(build.parentFile.exists())
    }

    @Test
    fun `run passes the project path to the launcher, a missing project is refused`() = withInstalledTool { api, home, channel ->
        val project = File(home, "project").apply { mkdirs() }
        api.request("run", """{"applicationType":"sample-editor","channelId":"$channel","project":"${project.path}"}""")
        val args = File(buildDir(home, channel), "launched-args.txt")
        // The launcher writes its arguments to this file, which is polled for up to 5 seconds.
        repeat(50) { if (!args.exists()) Thread.sleep(100) }
        assertEquals(project.path, args.readText().trim())
        // A project path that does not exist is answered with an error.
        assertTrue("error" in api.request("run", """{"applicationType":"sample-editor","channelId":"$channel","project":"${home.path}/none"}"""))
    }

    @Test
    fun `changing the install location moves an installed tool, a place without room for it is refused`() = withInstalledTool { api, home, channel ->
        val settings = Json.parseToJsonElement(api.request("settings", "{}")).jsonObject
        val place = File(home, "elsewhere")
        val changed = kotlinx.serialization.json.JsonObject(settings + ("install_location" to kotlinx.serialization.json.JsonPrimitive(place.path)))
        // a sparse file makes the tools larger than the free space, without taking it
        val big = File(buildDir(home, channel), "big.bin")
        // The length is twice the usable space of home, so 100 GB free gives a 200 GB file and the
        // move must be refused.
        java.io.RandomAccessFile(big, "rw").use { it.setLength(home.usableSpace * 2) }
        api.request("updateSettings", """{"settings":$changed}""")
        // The refused change leaves the new place uncreated.
        assertFalse(place.exists())
        assertTrue(big.delete())
        api.request("updateSettings", """{"settings":$changed}""")
        // With the big file gone, the same change moves the build, and the model shows the new
        // path.
        assertTrue(buildDir(place, channel).exists())
        assertTrue(place.path in api.request("model", "{}"))
    }

    @Test
    fun `a tool's setting is saved in its channel and shown in the model`() = withInstalledTool { api, home, channel ->
        api.request("toolSettings", """{"applicationType":"sample-editor","channelId":"$channel","settings":{"customName":"My editor"}}""")
        // The setting is written to settings.json in the channel folder, next to the build.
        assertTrue("My editor" in buildDir(home, channel).parentFile.resolve("settings.json").readText())
        assertTrue("\"customName\":\"My editor\"" in api.request("model", "{}"))
    }

    @Test
    fun `memory set in the IDE section reaches the tool started with a link through its VM options file`() = withInstalledTool { api, home, channel ->
        val tool = """"applicationType":"sample-editor","channelId":"$channel""""
        // The IDE platform section takes the heap value, and the reply is the model carrying it.
        val model = api.request("toolSettings", """{$tool,"settings":{"$settings_intellij_platform":{"$model_xmx":"3072m"}}}""")
        assertTrue(""""$model_xmx":"3072m"""" in model)
        api.request("run", """{$tool,"url":"devtools-sample://open?x=1"}""")
        val build = buildDir(home, channel)
        val env = File(build, "launched-env.txt")
        repeat(50) { if (!env.exists()) Thread.sleep(100) }
        assertEquals("devtools-sample://open?x=1", File(build, "launched-args.txt").readText().trim())
        // The environment file holds one NAME=path line; limit = 2 keeps any = inside the path.
        val (name, path) = env.readText().trim().split("=", limit = 2)
        assertEquals(env_idea_vmoptions_file, name)
        // The VM options file the variable points to must contain -Xmx3072m.
        assertTrue("-Xmx3072m" in File(path).readLines())
    }
}
