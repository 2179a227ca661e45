/*
 * Wraps a private preferences file holding the API key, the correction toggle and the last error
 * shown; every setter writes asynchronously through apply().
 */
package ru.torrevio.neowhisper

import android.content.Context
import android.content.SharedPreferences

class Prefs(context: Context) {
    private val sp: SharedPreferences =
        context.getSharedPreferences("neowhisper", Context.MODE_PRIVATE)

    /**
     * The key is stored trimmed and reads as an empty string when unset, so hasKey is false until
     * a non-blank key is saved.
     */
    var groqKey: String
        get() = sp.getString(KEY_GROQ, "") ?: ""
        set(v) = sp.edit().putString(KEY_GROQ, v.trim()).apply()

    /**
     * Correction reads as enabled until it is explicitly turned off.
     */
    var correctionEnabled: Boolean
        get() = sp.getBoolean(KEY_CORRECTION, true)
        set(v) = sp.edit().putBoolean(KEY_CORRECTION, v).apply()

    val hasKey: Boolean get() = groqKey.isNotBlank()

    // Последняя показанная пользователю ошибка.
    var lastShownError: String
        get() = sp.getString(KEY_LAST_ERR, "") ?: ""
        set(v) = sp.edit().putString(KEY_LAST_ERR, v).apply()

    companion object {
        private const val KEY_GROQ = "groq_key"
        private const val KEY_CORRECTION = "correction"
        private const val KEY_LAST_ERR = "last_shown_error"
    }
}
