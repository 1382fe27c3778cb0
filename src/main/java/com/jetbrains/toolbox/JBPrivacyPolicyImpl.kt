/*
 * Tracks whether the user has accepted the privacy policy bundled as a class resource by comparing
 * its version with the one saved in PreferenceStore. Construction pushes the current acceptance
 * state and bundled version to the storage manager. accept then records or revokes acceptance in
 * the preference store, the storage manager and, when OS.isWindows holds, a registry value. It
 * also hands out per-machine identifiers that are created and saved on first use. Every key, path
 * and message comes from a string table that the companion object builds when the class loads.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.Version
import kotlinx.coroutines.runBlocking
import org.tinylog.kotlin.Logger
import java.io.InputStream
import java.io.InputStreamReader
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.UUID

/**
 * keyName selects the preference entry that holds the accepted version, and it defaults to a table
 * entry.
 */
class JBPrivacyPolicyImpl(private val storageManager: StorageManagerImpl, private val keyName: String = STRINGS[14]) : JBPrivacyPolicy {

  init {
    // sync the stored acceptance state; a failure is only logged
    try {
      // runBlocking is needed because a constructor cannot suspend, so the constructing thread
      // waits until storage is updated.
      runBlocking { updateStorage(isAccepted(), getActualPrivacyPolicyVersion().toString()) }
    }
    catch (e: Throwable) {
      Logger.error(e, STRINGS[16])
    }
  }

  override suspend fun accept(accepted: Boolean) {
    if (!accepted) {
      Logger.error(STRINGS[10])
      // Rejection stores false with an empty version string before the process ends.
      updateStorage(false, "")
      if (OS.isWindows) {
        Win32Integration.deleteRegValue(Win32Integration.RegistryHive.RegistryHive_HKCU, PRIVACY_POLICY_REGISTRY_PATH_RESHARPER, PRIVACY_POLICY_REGISTRY_KEY_RESHARPER)
      }
      // a rejected policy terminates the process
      System.exit(1)
      throw RuntimeException(STRINGS[1])
    }
    Logger.info(STRINGS[4])
    // The bundled resource is read again here, so the version saved is the one shipped with the
    // running code.
    val version = getActualPrivacyPolicyVersion().toString()
    PreferenceStore.put(STRINGS[13], keyName, version)
    updateStorage(true, version)
    if (OS.isWindows) {
      Win32Integration.writeRegValue(Win32Integration.RegistryHive.RegistryHive_HKCU, PRIVACY_POLICY_REGISTRY_PATH_RESHARPER, PRIVACY_POLICY_REGISTRY_KEY_RESHARPER, version)
    }
  }

  override fun isAccepted(): Boolean {
    // Only major versions are compared. A bundled major equal to or below the saved one counts as
    // accepted, while a bundled major of 3 against a saved major of 2 returns false and asks for
    // acceptance again.
    return getActualPrivacyPolicyVersion().majorVersion() <= getLastAcceptedPrivacyPolicyVersion().majorVersion()
  }

  fun userIdOnMachine(): String {
    // When nothing is stored, a random UUID is saved and returned.
    return PreferenceStore.get("", STRINGS[3]) ?: UUID.randomUUID().toString().also { uuid ->
      PreferenceStore.put("", STRINGS[7], uuid)
    }
  }

  fun deviceId(): String {
    return PreferenceStore.get("", STRINGS[21]) ?: generateDeviceId()
  }

  private fun generateDeviceId(): String {
    val now = DateTimeFormatter.ofPattern(STRINGS[11]).format(LocalDate.now())
    val os = when {
      OS.isWindows -> 1
      OS.isMac -> 2
      OS.isLinux -> 3
      else -> 0
    }
    // The id joins the formatted date, one platform digit (1, 2 or 3, or 0 when none of the checks
    // match) and a random UUID, and it is saved before being returned.
    return (now + os + UUID.randomUUID()).also { deviceId ->
      PreferenceStore.put("", STRINGS[17], deviceId)
    }
  }

  private fun readVersionFrom(inputStream: InputStream): Version {
    val version = runCatching {
      // Only the first line of the resource is read. Two table strings are removed from it and
      // whitespace is trimmed, and use closes the reader.
      InputStreamReader(inputStream).use { it.buffered().readLine() }.replace(STRINGS[18], "").replace(STRINGS[9], "").trim()
    }.getOrDefault("")
    return Version(version)
  }

  private fun getActualPrivacyPolicyVersion() = readVersionFrom(getBundledPrivacyPolicy())

  /**
   * With no saved entry, the version is built from an empty string.
   */
  private fun getLastAcceptedPrivacyPolicyVersion() = Version(PreferenceStore.get(STRINGS[15], keyName) ?: "")

  private fun getBundledPrivacyPolicy(): InputStream {
    return this.javaClass.getResourceAsStream(STRINGS[6])
  }

  private suspend fun updateStorage(accepted: Boolean, version: String) {
    storageManager.setPrivacyPolicyAccepted(accepted, version)
  }

  /**
   * These are assigned after the init block has run, and init does not read them.
   */
  private val PRIVACY_POLICY_REGISTRY_PATH_RESHARPER = STRINGS[19]
  private val PRIVACY_POLICY_REGISTRY_KEY_RESHARPER = STRINGS[20]

  private companion object {
    // string table, decoded once when the class is loaded
    private val STRINGS: Array<String>

    init {
      // Slots are filled in order, with one index shared by both data parts.
      val table = arrayOfNulls<String>(24)
      var index = 0
      var data = "Z\u0016.\u000b\u0000ael\u001e;Y\u000a'1}\u000e*Y\u00153x\u007f\u0007,\u0000E1~e\u000f,\u0000B21z\u0012=\u0010\u000b&1}\u0007-\u0015\u0000\u0017Y\u0014&\u000f\u0004\"h)\u0016 \u0015\u000c\"h)\u0014*\u0013\u0000\"el\u0002\u0006|\u0008:\u000a\u0000%\u0007|\u0015*\u000b:(u\u0017Y\u0014&\u000f\u0004\"h)\u0016 \u0015\u000c\"h)\u0007,\u001a\u00001el\u0002\u0006|\u0008:\u000a\u0000%\u0013&\u0016=\u0010\u0013 rpK?\u0016\u0009(rpH;\u0001\u0011\u0007|\u0015*\u000b:(u\u0006|\u0008:\u000a\u0000%\u0003\$Kq Y\u0014&\u000f\u0004\"h)\u0016 \u0015\u000c\"h)\u0014*\u0013\u0000\"el\u0002cY\u00009x}\u000f!\u001e\u0008p\u001f6\u0000(\u000cum\u0006|\u0008:\u000a\u0000%\u0007y\u0014&\u000f\u0004\"h\u0010h\u0005,\u001c\u00155tm99\u001c\u00172xf\u0008\u0007y\u0014&\u000f\u0004\"h\$J\u0007!\u0017\u000a51z\u001f!\u001aE5ylF?\u000b\u000c7pj\u001fo\u0009\u000a-xj\u001fo\u000a\u0011 el\u0009m\u00039\u0010\u0006\$N`\u0002\u000c5GbTE7t{\u0015&\u0016\u000b\u001fZ\u0009)\u000d\u0012 cl:\u000b\u001c\u0013\u0015~f\u000a<%53x\u007f\u0007,\u00005.}`\u00056\u000fH\u0005,\u001c\u00155tm0*\u000b\u0016(~g\u0009m\u00039\u0010\u0006\$N`\u0002"
      var length = data.length
      var chunkLength = '/'.code
      // pos starts at -1 so that the increment at the top of the loop lands on the first chunk.
      var pos = -1
      var key = 91
      var secondPart = false
      while (true) {
        pos++
        val chunk = data.substring(pos, pos + chunkLength)
        table[index++] = decode(key, prepare(chunk))
        // A chunk of length n starting at p ends at p+n-1. The char at p+n holds the next chunk's
        // length, and the next chunk begins at p+n+1.
        pos += chunkLength
        if (pos < length) {
          chunkLength = data[pos].code
          continue
        }
        // Once the first part is used up, the second part is loaded with its own first length and
        // key, and the loop stops after that part.
        if (secondPart) {
          break
        }
        data = "|0\u0008-&GCJ8\u001d\u007f,\u0001\u0017[(\u000c\u007f3\u0015^Y!\u000a&c\u0017XC)\u000a&d\u0014\u0017\\4\u001b6-\u0000\u0017[!\u000b3&K\u0017C/\u00078c\u0002Y@5\u000e7c\u0001X]`\u001d7&GDJ#\u00061'GUC/\u000a4c\u0014CN2\u001d\u0006Z.\u001c,&\u0003"
        length = data.length
        chunkLength = 'W'.code
        pos = -1
        key = 125
        secondPart = true
      }
      @Suppress("UNCHECKED_CAST")
      STRINGS = table as Array<String>
    }

    private fun prepare(text: String): CharArray {
      val chars = text.toCharArray()
      // Chunks shorter than two chars get one extra XOR before decode.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x4a).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 82
          1 -> 61
          2 -> 20
          3 -> 34
          4 -> 62
          5 -> 26
          else -> 74
        }
        // Each char is XORed with the key combined with a mask picked by its index mod 7, so the
        // masks repeat every seven chars.
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      // Interning makes equal decoded strings share one instance.
      return String(chars).intern()
    }
  }
}
