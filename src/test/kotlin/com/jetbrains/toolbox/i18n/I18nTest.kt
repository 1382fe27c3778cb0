/*
 * Takes from the English Messages bundle a key that holds both {0} and {1}. It then checks that
 * i18n.tr fills that key itself with the arguments under English, Russian and Simplified Chinese
 * default locales, and restores the saved locale afterwards.
 */
package com.jetbrains.toolbox.i18n

import java.util.Locale
import java.util.ResourceBundle
import kotlin.test.Test
import kotlin.test.assertEquals

class I18nTest {
  @Test
  fun `tr formats from the English catalogue and keeps English where a catalogue cannot load`() {
    val saved = Locale.getDefault()
    try {
      val msgid = ResourceBundle.getBundle("com.jetbrains.toolbox.i18n.Messages", Locale.ENGLISH).keys.toList()
        .first { it.isNotEmpty() && it.contains("{1}") }
      val expected = msgid.replace("{0}", "Tool").replace("{1}", "2.1")
      for (locale in listOf(Locale.ENGLISH, Locale.forLanguageTag("ru"), Locale.SIMPLIFIED_CHINESE)) {
        Locale.setDefault(locale)
        assertEquals(expected, i18n.tr(msgid, "Tool", "2.1"), locale.toString())
      }
    } finally {
      Locale.setDefault(saved)
    }
  }
}
