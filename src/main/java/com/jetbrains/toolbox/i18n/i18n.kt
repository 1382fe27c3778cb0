/*
 * Looks up translated texts in class-based resource bundles for the default locale and formats the
 * arguments into them.
 */
package com.jetbrains.toolbox.i18n

import java.text.MessageFormat
import java.util.Locale
import java.util.MissingResourceException
import java.util.ResourceBundle

/**
 * Translates the app's texts: the English text is the message id, looked up in the catalogue
 * (`Messages_<locale>`) of the current locale; where no catalogue loads or it has no entry, the
 * English text stays. `{0}`, `{1}` take the arguments.
 */
object i18n {
  private const val BUNDLE = "com.jetbrains.toolbox.i18n.Messages"

  // There is no base bundle: only the locale's own candidates (fr_FR, fr), no fallback locale.
  private val control = ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_CLASS)

  fun tr(msgid: String, vararg args: Any?): String {
    val locale = Locale.getDefault()
    val text = try {
      ResourceBundle.getBundle(BUNDLE, locale, control).getString(msgid)
    } catch (e: MissingResourceException) {
      msgid
    } catch (e: LinkageError) {
      msgid
    }
    // MessageFormat runs only when arguments are given, so quotes and braces in a text without
    // arguments stay literal.
    return if (args.isEmpty()) text else MessageFormat(text, locale).format(args)
  }
}
