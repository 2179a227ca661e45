package ru.torrevio.neowhisper

import android.content.Context

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONObject

/** History log, newline-delimited JSON (one object per line). */
object History {
    private val TS = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

    /** Appends one dictation record to history.jsonl. */
    fun log(context: Context, raw: String, `final`: String, sec: Int) {
        try {
            val f = File(context.filesDir, "history.jsonl")
            val obj = JSONObject()
                .put("ts", TS.format(Date()))
                .put("sec", sec)
                .put("raw", raw)
                .put("final", `final`)
            // JSONObject.toString escapes newlines inside the texts, so each record stays on one
            // line.
            f.appendText(obj.toString() + "\n")
        } catch (_: Exception) { /* history is best-effort */ }
    }

    /** Copies a recording whose transcription failed into the "failed" directory. */
    fun saveFailed(context: Context, wav: File) {
        try {
            val dir = File(context.filesDir, "failed").apply { mkdirs() }
            // The millisecond prefix keeps repeated failures of one file name apart; within the
            // same millisecond the copy replaces the earlier one.
            val dst = File(dir, "${System.currentTimeMillis()}_${wav.name}")
            wav.copyTo(dst, overwrite = true)
        } catch (_: Exception) { /* best-effort */ }
    }
}
