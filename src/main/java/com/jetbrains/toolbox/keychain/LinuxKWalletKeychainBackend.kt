package com.jetbrains.toolbox.keychain

import org.freedesktop.dbus.DBusConnection
import org.tinylog.kotlin.Logger

class LinuxKWalletKeychainBackend : KeychainBackend {

  override fun getPassword(service: String, account: String): String? {
    val walletId = kwallet.open(kwallet.networkWallet(), 0L, service)
    return kwallet.readPassword(walletId, service, account, service)
  }

  override fun setPassword(service: String, account: String, password: String) {
    val walletId = kwallet.open(kwallet.networkWallet(), 0L, service)
    kwallet.writePassword(walletId, service, account, password, service)
  }

  override fun isAvailable(): Boolean {
    try {
      kwallet
      return true
    }
    catch (err: Throwable) {
      return false
    }
  }

  private val kwallet: KWallet
    get() {
      try {
        return getDBusWallet(STRINGS[10], STRINGS[14])
      }
      catch (err: Throwable) {
      }
      return getDBusWallet(STRINGS[5], STRINGS[11])
    }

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
      readEncodedSegment("", 7, 21, strings)
      readEncodedSegment("", 18, 82, strings)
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
