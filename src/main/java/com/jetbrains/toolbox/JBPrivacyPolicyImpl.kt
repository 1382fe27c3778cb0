package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.Version
import kotlinx.coroutines.runBlocking
import org.tinylog.kotlin.Logger
import java.io.InputStream
import java.io.InputStreamReader
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.UUID

class JBPrivacyPolicyImpl(private val storageManager: StorageManagerImpl, private val keyName: String = STRINGS[14]) : JBPrivacyPolicy {

  init {
    // sync the stored acceptance state; a failure is only logged
    try {
      runBlocking { updateStorage(isAccepted(), getActualPrivacyPolicyVersion().toString()) }
    }
    catch (e: Throwable) {
      Logger.error(e, STRINGS[16])
    }
  }

  override suspend fun accept(accepted: Boolean) {
    if (!accepted) {
      Logger.error(STRINGS[10])
      updateStorage(false, "")
      if (OS.isWindows()) {
        Win32Integration.deleteRegValue(Win32Integration.RegistryHive.RegistryHive_HKCU, PRIVACY_POLICY_REGISTRY_PATH_RESHARPER, PRIVACY_POLICY_REGISTRY_KEY_RESHARPER)
      }
      // a rejected policy terminates the process
      System.exit(1)
      throw RuntimeException(STRINGS[1])
    }
    Logger.info(STRINGS[4])
    val version = getActualPrivacyPolicyVersion().toString()
    PropertyStore.instance.setValue(STRINGS[13], keyName, version)
    updateStorage(true, version)
    if (OS.isWindows()) {
      Win32Integration.writeRegValue(Win32Integration.RegistryHive.RegistryHive_HKCU, PRIVACY_POLICY_REGISTRY_PATH_RESHARPER, PRIVACY_POLICY_REGISTRY_KEY_RESHARPER, version)
    }
  }

  override fun isAccepted(): Boolean {
    return getActualPrivacyPolicyVersion().majorVersion() <= getLastAcceptedPrivacyPolicyVersion().majorVersion()
  }

  fun userIdOnMachine(): String {
    return PropertyStore.instance.getValue("", STRINGS[3]) ?: UUID.randomUUID().toString().also { uuid ->
      PropertyStore.instance.setValue("", STRINGS[7], uuid)
    }
  }

  fun deviceId(): String {
    return PropertyStore.instance.getValue("", STRINGS[21]) ?: generateDeviceId()
  }

  private fun generateDeviceId(): String {
    val now = DateTimeFormatter.ofPattern(STRINGS[11]).format(LocalDate.now())
    val os = when {
      OS.isWindows() -> 1
      OS.isMac() -> 2
      OS.isLinux() -> 3
      else -> 0
    }
    return (now + os + UUID.randomUUID()).also { deviceId ->
      PropertyStore.instance.setValue("", STRINGS[17], deviceId)
    }
  }

  private fun readVersionFrom(inputStream: InputStream): Version {
    val version = runCatching {
      InputStreamReader(inputStream).use { it.buffered().readLine() }.replace(STRINGS[18], "").replace(STRINGS[9], "").trim()
    }.getOrDefault("")
    return Version(version)
  }

  private fun getActualPrivacyPolicyVersion() = readVersionFrom(getBundledPrivacyPolicy())

  private fun getLastAcceptedPrivacyPolicyVersion() = Version(PropertyStore.instance.getValue(STRINGS[15], keyName) ?: "")

  private fun getBundledPrivacyPolicy(): InputStream {
    return this.javaClass.getResourceAsStream(STRINGS[6])
  }

  private suspend fun updateStorage(accepted: Boolean, version: String) {
    storageManager.setPrivacyPolicyAccepted(accepted, version)
  }

  private val PRIVACY_POLICY_REGISTRY_PATH_RESHARPER = STRINGS[19]
  private val PRIVACY_POLICY_REGISTRY_KEY_RESHARPER = STRINGS[20]

  private companion object {
    // string table, decoded once when the class is loaded
    private val STRINGS: Array<String>

    init {
      val table = arrayOfNulls<String>(24)
      var index = 0
      var data = ""
      var length = data.length
      var chunkLength = '/'.code
      var pos = -1
      var key = 91
      var secondPart = false
      while (true) {
        pos++
        val chunk = data.substring(pos, pos + chunkLength)
        table[index++] = decode(key, prepare(chunk))
        pos += chunkLength
        if (pos < length) {
          chunkLength = data[pos].code
          continue
        }
        if (secondPart) {
          break
        }
        data = ""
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
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
