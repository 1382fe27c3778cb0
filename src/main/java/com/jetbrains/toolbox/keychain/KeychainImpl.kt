package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.div
import org.tinylog.kotlin.Logger
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class KeychainImpl : Keychain {

  private val keyring: KeychainBackend =
    when {
      OS.isWindows -> WindowsKeychainBackend()
      OS.isMac -> MacosKeychainBackend()
      OS.isLinux -> {
        val insecureFile = StandardPaths.appLocalDataLocationFile / STRINGS[1]

        if (System.getenv(STRINGS[15]) == STRINGS[7]) {
          firstAvailable(listOf(LinuxKWalletKeychainBackend(), LinuxLibsecretKeychainBackend()), InsecureKeychainBackend(insecureFile))
        }
        else {
          firstAvailable(listOf(LinuxLibsecretKeychainBackend()), InsecureKeychainBackend(insecureFile))
        }
      }
      else -> throw NotImplementedError(STRINGS[5] + STRINGS[13])
    }

  private fun firstAvailable(backends: List<KeychainBackend>, fallback: KeychainBackend): KeychainBackend {
    for (backend in backends) {
      try {
        if (backend.isAvailable()) {
          return backend
        }
      }
      catch (throwable: Throwable) {
        Logger.warn(throwable, STRINGS[3])
      }
    }
    Logger.warn(STRINGS[11])
    return fallback
  }

  private val myLock = ReentrantLock()

  override fun writeToKeychain(key: String, secret: String, service: String) = myLock.withLock {
    try {
      keyring.setPassword(service, key, secret)
    }
    catch (th: Throwable) {
      Logger.error(th, STRINGS[4] + key + STRINGS[10])
    }
  }

  override fun fetchFromKeychain(key: String, service: String): String? = myLock.withLock {
    try {
      return@withLock keyring.getPassword(service, key)
    }
    catch (th: Throwable) {
      Logger.info(th, STRINGS[9] + key + STRINGS[12] + th.message)
    }

    null
  }

  companion object {
    // encoded string table, decoded once when the class is loaded
    private val STRINGS: Array<String> = run {
      val strings = ArrayList<String>(16)
      readEncodedSegment("", 7, 91, strings)
      readEncodedSegment("", 3, 34, strings)
      strings.toTypedArray()
    }

    // each chunk is preceded by a char holding its length; the first length is given
    private fun readEncodedSegment(data: String, firstLength: Int, seed: Int, into: MutableList<String>) {
      var length = firstLength
      var start = 0
      while (true) {
        into += decodeString(seed, data.substring(start, start + length))
        start += length
        if (start >= data.length) return
        length = data[start].code
        start++
      }
    }

    private fun decodeString(seed: Int, encoded: String): String {
      val chars = encoded.toCharArray()
      // single characters get an extra mask
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x47).toChar()
      }
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 65
          1 -> 54
          2 -> 51
          3 -> 51
          4 -> 44
          5 -> 28
          else -> 71
        }
        chars[index] = (chars[index].code xor (seed xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
