/*
 * Stores and reads passwords through KWallet over the D-Bus session bus. Each operation resolves a
 * remote KWallet object again through the kwallet getter. That getter tries one interface and
 * path, then a second pair if the first fails. The operation then opens the wallet named by
 * networkWallet() and reads or writes the entry for the given service and account. isAvailable
 * succeeds only if one of those two lookups answers.
 */
package com.jetbrains.toolbox.keychain

import org.freedesktop.dbus.DBusConnection
import org.tinylog.kotlin.Logger

class LinuxKWalletKeychainBackend : KeychainBackend {

  /**
   * Each mention of kwallet runs the getter again, so this method makes three remote lookups.
   * service is passed as both the second and the last argument.
   */
  override fun getPassword(service: String, account: String): String? {
    val walletId = kwallet.open(kwallet.networkWallet(), 0L, service)
    return kwallet.readPassword(walletId, service, account, service)
  }

  override fun setPassword(service: String, account: String, password: String) {
    val walletId = kwallet.open(kwallet.networkWallet(), 0L, service)
    kwallet.writePassword(walletId, service, account, password, service)
  }

  /**
   * Reading the property is the whole probe. It throws when neither D-Bus target answers, and that
   * is reported as false.
   */
  override fun isAvailable(): Boolean {
    try {
      kwallet
      return true
    }
    catch (err: Throwable) {
      return false
    }
  }

  /**
   * Nothing is cached. An error from the first target is discarded, while an error from the second
   * attempt reaches the caller.
   */
  private val kwallet: KWallet
    get() {
      try {
        return getDBusWallet(STRINGS[10], STRINGS[14])
      }
      catch (err: Throwable) {
      }
      return getDBusWallet(STRINGS[5], STRINGS[11])
    }

  /**
   * The result of networkWallet() is discarded; the call makes an unreachable service throw inside
   * the getter's try rather than on first real use. Success is logged with the interface name.
   */
  private fun getDBusWallet(iface: String, path: String): KWallet {
    val kwallet = DBusConnection.getConnection(DBusConnection.SESSION).getRemoteObject(iface, path, KWallet::class.java)
    kwallet.networkWallet()
    Logger.info(STRINGS[12] + iface)
    return kwallet
  }

  companion object {
    // encoded string table, decoded once when the class is loaded
    private val STRINGS: Array<String> = run {
      val strings = ArrayList<String>(15)
      readEncodedSegment("x#_\u0017\u0000,\u0018\u0006D\u0015R\u0017\u0009=\u0006U\u001bR\u001f\u0009;\u0008X\u0003_\u0017\u0000,\u0018W\u0011\u001c\u0019Q\u001f\u0019%\u0009@[U\u000c\u000d%\u0000V\u0000Z\u0010\\\u0006YU\u0007-\u0009\u001d\u001fI\u001a\u0000%\u0009G\u0010\u0011\\\u0006YU\u0007-\u0009\u001d\u001fI\u001a\u0000%\u0009G\u0010\u000b\u0007]\u0011J\u000c\u0003;\u0007\u0010\\\u0006YU\u0007-\u0009\u001d\u001fI\u001a\u0000%\u0009G\u0010\u0005_\u001b]\u001a\u0000\u0011\\\u0006YU\u0007-\u0009\u001d\u001fI\u001a\u0000%\u0009G\u0010\u000b\u0011\u001c\u0019Q\u001f\u0019%\u0009@[U\u000c\u000d%\u0000V\u0000Z\u0019f\u0007W\u0015\u000bi\u0018[\u0011\u001e\u000c\u000d%\u0000V\u0000\u001e\u0008\u0009;\u001aZ\u0017[[", 7, 21, strings)
      readEncodedSegment("[^\u0016X^bN\u0007\u001c\u0012KJbG\u0011G\u001d\u0009\u0012[^\u0016X^bN\u0007\u001c\u0012KJbG\u0011G\u001d\u0009", 18, 82, strings)
      strings.toTypedArray()
    }

    @JvmField
    val KWALLET_INTERFACE: String = STRINGS[8]
    @JvmField
    val KWALLET_PATH: String = STRINGS[4]
    @JvmField
    val KWALLET5_INTERFACE: String = STRINGS[6]
    @JvmField
    val KWALLET5_PATH: String = STRINGS[13]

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
     * The scheme matches the other tables, with its own masks. With seed 21 at index 3, the mask
     * is 110, so the char is XORed with 21 xor 110 = 123. Single chars are also XORed with 0x79.
     */
    private fun decodeString(seed: Int, encoded: String): String {
      val chars = encoded.toCharArray()
      // single characters get an extra mask
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x79).toChar()
      }
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 38
          1 -> 97
          2 -> 43
          3 -> 110
          4 -> 121
          5 -> 92
          else -> 121
        }
        chars[index] = (chars[index].code xor (seed xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
