package com.jetbrains.toolbox.keychain

import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class KeychainTest {
  @Test
  fun secretOutlivesTheInstanceAndIsCleared() {
    val home = Files.createTempDirectory("home").toFile()
    val previous = System.getProperty("user.home")
    System.setProperty("user.home", home.path)
    try {
      KeychainImpl().writeToKeychain("token", "s3cret", "tests")
      val reopened = KeychainImpl()
      assertEquals("s3cret", reopened.fetchFromKeychain("token", "tests"))
      reopened.resetInKeychain("token", "tests")
      assertNull(KeychainImpl().fetchFromKeychain("token", "tests"))
    }
    finally {
      System.setProperty("user.home", previous)
      home.deleteRecursively()
    }
  }
}
