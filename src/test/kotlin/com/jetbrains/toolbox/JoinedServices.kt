/*
 * Shared helpers for the service tests: withJoinedServices builds the whole service set in a
 * throwaway home pointed at a local server, json and text read API answers, waitFor polls a
 * condition, and RecordedAccountServices wires the account services with a browser that only
 * records URLs. text walks its keys one object at a time, so text("item", "build") on
 * {"item":{"build":"1.0.0"}} gives 1.0.0, and a missing key, a non-object on the way or JSON null
 * gives null. user.home and server.url are JVM-wide system properties, so tests using these
 * helpers overwrite each other's values and cannot run in parallel.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.entry.AppNativeApi
import com.jetbrains.toolbox.interop.cef.AccountServices
import com.jetbrains.toolbox.interop.cef.ToolboxNativeApi
import com.jetbrains.toolbox.interop.cef.createToolboxServices
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import stubs.StandInServer
import unnamed.UIApiConnector
import java.io.File
import java.nio.file.Files

/**
 * Creates the services as the program does, in a fresh home with the stand-in as every server, and runs [block] with
 * the API, the stand-in and the home; [before] prepares the home and the stand-in before the start.
 */
internal fun withJoinedServices(before: (File, StandInServer) -> Unit = { _, _ -> }, block: (AppNativeApi, StandInServer, File) -> Unit) {
    val home = Files.createTempDirectory("home").toFile()
    // Set before anything is created, so the paths derived from the home land in the temporary
    // folder.
    System.setProperty("user.home", home.path)
    // Port 0 lets the system pick a free port; use closes the server when block returns or throws.
    StandInServer(0).use { server ->
        System.setProperty("server.url", "http://127.0.0.1:${server.port}")
        // before runs after server.url is set but before the services start, so whatever it writes
        // is there at start-up.
        before(home, server)
        block(CommandLine(arrayOf()).createToolboxServices(), server, home)
    }
}

/** The API's answer as JSON. */
internal fun AppNativeApi.json(method: String, params: String = "{}"): JsonElement = Json.parseToJsonElement(request(method, params))

/** The text at [path] in this JSON, null where there is none. */
internal fun JsonElement.text(vararg path: String): String? =
    (path.fold<String, JsonElement?>(this) { element, key -> (element as? JsonObject)?.get(key) } as? JsonPrimitive)?.contentOrNull

/** Waits up to ten seconds for [done]; true when it came. */
internal fun waitFor(done: () -> Boolean): Boolean {
    // A hundred checks 100 ms apart make up the ten seconds.
    repeat(100) { if (done()) return true; Thread.sleep(100) }
    // One last check catches a condition that became true during the final sleep.
    return done()
}

/** The account services as the program creates them, with a browser that only records the URLs it is asked to open. */
internal class RecordedAccountServices {
    /**
     * Keeps every URL the services ask to open, in call order.
     */
    val opened = mutableListOf<String>()
    val browser = object : OSIntegrationManager {
        override fun openUrl(url: String) { opened += url }
        override fun openEventLog(eventLogPath: String) {}
    }
    val settings = SettingsManagerImpl(UIApiConnector())
    val downloads = DownloadManagerImpl(settings)
    /**
     * This API instance is handed to AccountServices below, so requests such as login and logout
     * sent through it reach the account services.
     */
    val api = ToolboxNativeApi()
    val accounts = AccountServices(api, settings, downloads, ProgressManagerImpl(), browser)
}
