/*
 * Loads the dictation settings from the app's private SharedPreferences file named "settings",
 * which the settings screen writes under the same keys. read turns the stored values into one
 * fixed DictationSettings and fills in a default for each value that is absent.
 */
package org.schabi.parakeetype.settings

import android.content.Context
import android.content.SharedPreferences
import org.schabi.parakeetype.inference.TextReplacements

/** The settings a dictation takes, kept in the app's SharedPreferences. */
class DictationSettings(
    val language: String,
    val postprocessing: Boolean,
    val numbersAsDigits: Boolean,
    val replacements: TextReplacements,
) {
    companion object {
        const val KEY_LANGUAGE = "language"
        const val KEY_POSTPROCESSING = "postprocessing"
        const val KEY_NUMBERS_AS_DIGITS = "numbers_as_digits"
        const val KEY_REPLACEMENTS = "replacements"

        fun preferences(context: Context): SharedPreferences =
            context.getSharedPreferences("settings", Context.MODE_PRIVATE)

        /**
         * A blank or absent language becomes "en" and both switches default to true. Absent
         * replacements parse from an empty string, which gives an empty map, so the replacements
         * have no regex.
         */
        fun read(context: Context): DictationSettings {
            val preferences = preferences(context)
            return DictationSettings(
                preferences.getString(KEY_LANGUAGE, null).orEmpty().ifBlank { "en" },
                preferences.getBoolean(KEY_POSTPROCESSING, true),
                preferences.getBoolean(KEY_NUMBERS_AS_DIGITS, true),
                TextReplacements.parse(preferences.getString(KEY_REPLACEMENTS, null).orEmpty()),
            )
        }
    }
}
