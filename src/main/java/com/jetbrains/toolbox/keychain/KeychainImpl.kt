/*
 * Picks one secret-storage backend for the running OS when the object is built, then sends every
 * keychain read and write to it under one shared ReentrantLock. On Linux, firstAvailable probes
 * candidate backends in order and falls back to a file-backed InsecureKeychainBackend. Backend
 * failures are logged, not thrown, and a failed read returns null. Message texts come from a
 * companion string table that is decoded when the class loads.
 */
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

        // KWallet is probed before libsecret only when the environment variable named by
        // STRINGS[15] equals STRINGS[7]. All candidates and the fallback are constructed even if
        // they go unused.
        if (System.getenv(STRINGS[15]) == STRINGS[7]) {
          firstAvailable(listOf(LinuxKWalletKeychainBackend(), LinuxLibsecretKeychainBackend()), InsecureKeychainBackend(insecureFile))
        }
        else {
          firstAvailable(listOf(LinuxLibsecretKeychainBackend()), InsecureKeychainBackend(insecureFile))
        }
      }
      else -> throw NotImplementedError(STRINGS[5] + STRINGS[13])
    }

  /**
   * A probe that throws counts as unavailable. The first backend in list order that returns true
   * wins; an empty or all-failing list returns fallback.
   */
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

  /**
   * A failure is logged with the key and swallowed, so callers cannot tell that a write did not
   * happen.
   */
  override fun writeToKeychain(key: String, secret: String, service: String) = myLock.withLock {
    try {
      keyring.setPassword(service, key, secret)
    }
    catch (th: Throwable) {
      Logger.error(th, STRINGS[4] + key + STRINGS[10])
    }
  }

  /**
   * Null means either that the backend had no value or that the call failed and was logged.
   */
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
      readEncodedSegment("q\u0008\u0011\u001a\u001e){\u000dq\u0008\u0011\u000b\u001f&utC\u0002\u001b\u0018)\u0006i\u0008\u000b\u001a\u00123\u0017Q\u0008\u0011\u000b\u001f&utM\u000a\u0009\u0014,yt\u0009H\u000e\u0016.p\u007f\u0009\u0018Y\u000c\u0006\u0006\u00183<i\u0019\u0007\u001a\u0012ghr\u0008H\u001b\u0012\$n\u007f\u0019H\u0019Q\u0008\u0011\u000b\u001f&utM\u0001\u001bW)snM\u001b\u001d\u00077sh\u0019\u000d\u000c\u0007x\u000c\u000b\u0003\u0012)x\u0003Q)-\u0007i\u0008\u001a\u001e\u001e\$y\u0017Y\u000c\u0006\u0006\u00183<h\u0008\u0009\u000cW3t\u007fM\u001b\u000d\u00145ynM\u0010:\u0004\u0006H\u0003/y:\u0006\u000d\u0011\u0014/}s\u00038T\u0002H\u001b\u000e4h\u007f\u0000H\u0003\u0012>\u007fr\u000c\u0001\u0006W&j{\u0004\u0004\u0009\u0015+y6M\u001b\u000d\u00145yn\u001eH\u0009\u0005\"<q\u0008\u0018\u001cW.r:\u000cH\u000e\u001e+y\u0002 M\u000f:\u0002\u0006H\u0003/uiM\u001b\u0011\u00043yw", 7, 91, strings)
      readEncodedSegment("\u0008pt\u0013;PVNMk71Q_EQz 0_E^^", 3, 34, strings)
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

    /**
     * With seed 91 at index 8, the mask is 54, so the char is XORed with 91 xor 54 = 109. intern()
     * lets equal results share one instance.
     */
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
