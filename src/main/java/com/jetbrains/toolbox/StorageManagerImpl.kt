/*
 * Persists the privacy-policy state as JSON and signals each change with the old and the new
 * snapshot; the file is a constructor parameter.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.manager.StorageManager
import kotlinx.serialization.json.Json
import org.tinylog.kotlin.Logger
import java.io.File

/** Keeps [Storage] in a JSON file under the app data and signals each change. */
class StorageManagerImpl(private val file: File = StandardPaths.appLocalDataLocationFile / "storage.json") : StorageManager {
  /**
   * Keys that Storage does not declare are skipped on read, and defaults are written so every
   * field appears in the file.
   */
  private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
  private val changed = Signal<Pair<Storage, Storage>>()

  @Volatile
  override var storage: Storage = load()
    private set

  override val storageChanged: Slot<Pair<Storage, Storage>> get() = changed.slot

  /**
   * A missing file gives the defaults; an unreadable one is logged and also gives them.
   */
  private fun load(): Storage = try {
    if (file.exists()) json.decodeFromString(Storage.serializer(), file.readText()) else Storage()
  } catch (e: Exception) {
    Logger.warn(e, "Cannot read $file")
    Storage()
  }

  suspend fun setPrivacyPolicyAccepted(accepted: Boolean, version: String) =
    update { it.copy(privacyPolicyAccepted = accepted, privacyPolicyVersion = version) }

  /**
   * Synchronized so that two updates cannot interleave their read, write and swap; an unchanged
   * value writes and signals nothing.
   */
  @Synchronized
  private fun update(change: (Storage) -> Storage) {
    val old = storage
    val new = change(old)
    if (new == old) return
    file.parentFile?.mkdirs()
    val temp = File(file.parentFile, file.name + ".tmp")
    temp.writeText(json.encodeToString(Storage.serializer(), new))
    // If renaming onto the existing file fails, that file is deleted and the rename is tried once
    // more.
    if (!temp.renameTo(file)) {
      file.delete()
      temp.renameTo(file)
    }
    storage = new
    changed(old to new)
  }
}
