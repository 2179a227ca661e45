/*
 * Writes one timestamped failure report to last_error.txt in the app's files directory and lets
 * callers read it back or delete it. The log method catches its own exceptions and does not pass
 * them on. The read method returns null when the file is missing, empty or unreadable.
 */
package ru.torrevio.neowhisper

import android.content.Context

import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Keeps the most recent failure on disk. */
object ErrorLog {
    private const val FILE = "last_error.txt"

    fun log(context: Context, tag: String, msg: String, tr: Throwable? = null) {
        try {
            val ts = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
            val sb = StringBuilder()
            sb.append(ts).append("  [").append(tag).append("]\n").append(msg).append('\n')
            if (tr != null) {
                val sw = StringWriter()
                tr.printStackTrace(PrintWriter(sw))
                sb.append('\n').append(sw.toString())
            }
            // writeText replaces the whole file, so only the report from the most recent call
            // survives.
            File(context.filesDir, FILE).writeText(sb.toString())
        } catch (_: Exception) { /* error reporting must never throw */ }
    }

    fun read(context: Context): String? = try {
        val f = File(context.filesDir, FILE)
        // A zero-length file is treated the same as no recorded error.
        if (f.exists() && f.length() > 0) f.readText() else null
    } catch (_: Exception) { null }

    fun clear(context: Context) {
        try { File(context.filesDir, FILE).delete() } catch (_: Exception) {}
    }
}
