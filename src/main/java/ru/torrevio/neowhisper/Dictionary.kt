package ru.torrevio.neowhisper

import android.content.Context

import org.json.JSONObject

/** Loaded from assets/dictionary.json. terms: canonical -> list of mishearings. */
class Dictionary private constructor(val terms: LinkedHashMap<String, List<String>>) {

    /** Whisper 'prompt' glossary: canonical forms joined into a context hint. */
    fun glossaryPrompt(): String {
        // Canonical forms only, in dictionary file order; an empty dictionary still yields the
        // fixed header with nothing after "Термины:".
        val canon = terms.keys.joinToString(", ")
        return "Технический разговор. Термины: $canon."
    }

    /** Lines "mishearing → canonical" for the correction system prompt. */
    fun mappingLines(): String {
        val sb = StringBuilder()
        // One line per mishearing, so a canonical term with an empty list contributes no line.
        for ((canon, wrongs) in terms) for (w in wrongs) sb.append(w).append(" → ").append(canon).append('\n')
        // Drops only the final newline, so the system prompt ends on the last mapping; an empty
        // map gives "".
        return sb.toString().trimEnd('\n')
    }

    companion object {
        fun load(context: Context): Dictionary {
            val map = LinkedHashMap<String, List<String>>()
            // A failure partway keeps the keys already added.
            try {
                val json = JSONObject(context.assets.open("dictionary.json").bufferedReader().use { it.readText() })
                val terms = json.optJSONObject("terms") ?: JSONObject()
                val keys = terms.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    val arr = terms.optJSONArray(k)
                    val wrongs = ArrayList<String>()
                    // A value that is not an array leaves an empty list, so the key still reaches
                    // the glossary.
                    if (arr != null) for (i in 0 until arr.length()) wrongs.add(arr.getString(i))
                    map[k] = wrongs
                }
            } catch (_: Exception) { /* empty dictionary is still usable */ }
            return Dictionary(map)
        }
    }
}
