/*
 * Keeps secrets in one JSON file, and every call reads the whole file. setPassword edits the
 * service's map and rewrites the file through a temporary file with owner-only permissions, which
 * then replaces the target.
 */
package com.jetbrains.toolbox.keychain

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions

/** Fallback store of secrets in a plain JSON file readable by its owner only: `{service: {account: secret}}`. */
class InsecureKeychainBackend(private val file: File) : KeychainBackend {

  override fun isAvailable(): Boolean = true

  override fun getPassword(service: String, account: String): String? =
    read()[service]?.jsonObject?.get(account)?.jsonPrimitive?.content

  override fun setPassword(service: String, account: String, password: String) {
    val all = read().toMutableMap()
    val entries = all[service]?.jsonObject?.toMutableMap() ?: mutableMapOf()
    // An empty password removes the account, and a service left with no accounts is removed, so
    // the file never keeps empty maps.
    if (password.isEmpty()) entries.remove(account) else entries[account] = JsonPrimitive(password)
    if (entries.isEmpty()) all.remove(service) else all[service] = JsonObject(entries)
    write(JsonObject(all))
  }

  /**
   * A missing file reads as empty; a file that is not a JSON object throws.
   */
  private fun read(): JsonObject =
    if (file.isFile) Json.parseToJsonElement(file.readText()).jsonObject else JsonObject(emptyMap())

  private fun write(content: JsonObject) {
    file.parentFile?.mkdirs()
    val temp = File(file.parentFile, file.name + ".tmp")
    temp.delete()
    // Deleted and created anew so the permissions below apply to a fresh file before any secret is
    // written into it.
    temp.createNewFile()
    try {
      Files.setPosixFilePermissions(temp.toPath(), PosixFilePermissions.fromString("rw-------"))
    }
    catch (e: UnsupportedOperationException) {
      // Where POSIX permissions are unsupported, read access is taken from everyone and then given
      // back to the owner.
      temp.setReadable(false, false)
      temp.setReadable(true, true)
    }
    temp.writeText(content.toString())
    Files.move(temp.toPath(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING)
  }
}
