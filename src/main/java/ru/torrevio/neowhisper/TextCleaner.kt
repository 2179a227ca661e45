package ru.torrevio.neowhisper

import java.util.Locale
import java.util.regex.Pattern

/**
 * Гигиена расшифровки Whisper + защитный фильтр ответа коррекции.
 */
object TextCleaner {

    // Предложение целиком — «рамочная» реплика. Удаляются только крайние сегменты,
    // чтобы не задеть обычную речь посреди диктовки.
    private val HALLUCINATION_SENT = Pattern.compile(
        "^(продолжение следует|спасибо за просмотр|" +
            "подписывайтесь( на( мой)? канал)?|ставьте лайк[а-яё]*|" +
            "(ваши )?вопросы,? задавайте в комментариях|ваши комментарии.{0,80}|" +
            "не забудьте подписаться.{0,40}|пишите в комментариях|" +
            "всем добра, до новых встреч|субтитры.{0,40}|редактор субтитров.{0,40}|" +
            "до новых встреч)[.!?\u2026\\s]*\$",
        Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE
    )

    /**
     * Splits on whitespace after end punctuation; the lookbehind keeps each mark with its own
     * sentence.
     */
    private val SENTENCE_SPLIT = "(?<=[.!?\u2026])\\s+".toRegex()

    private fun isHallucination(s: String): Boolean =
        HALLUCINATION_SENT.matcher(s.trim()).matches()

    /** Удалить рамочные реплики в начале и конце и подряд-идущие дубли предложений. */
    fun cleanTranscript(text: String): String {
        val parts = SENTENCE_SPLIT.split(text.trim()).filter { it.isNotBlank() }.toMutableList()

        // Оставляем только первое вхождение в подряд-идущей серии одинаковых предложений
        // (сравнение без учёта регистра и крайних пробелов).
        if (parts.isNotEmpty()) {
            val deduped = ArrayList<String>()
            for (part in parts) {
                if (deduped.isEmpty() || part.trim().lowercase(Locale.ROOT) !=
                    deduped.last().trim().lowercase(Locale.ROOT)
                ) {
                    deduped.add(part)
                }
            }
            parts.clear()
            parts.addAll(deduped)
        }

        // Удалить хвост: последние предложения, пока они рамочные
        while (parts.isNotEmpty() && isHallucination(parts.last())) parts.removeAt(parts.size - 1)
        // Удалить преамбулу: первые предложения, пока они рамочные
        while (parts.isNotEmpty() && isHallucination(parts.first())) parts.removeAt(0)
        // Input made only of framing phrases yields an empty string.
        return parts.joinToString(" ").trim()
    }

    /**
     * Решить, что вставлять, по ответу коррекции Groq. Если коррекция оборвана,
     * без текста или подозрительно отличается по длине — берём сырой Whisper-вывод.
     */
    fun guardCorrection(raw: String, candidate: String?, finishReason: String?): String {
        // Groq reports "length" when output hit the token limit, so a truncated correction is
        // never used.
        if (finishReason == "length") return raw
        var corrected = (candidate ?: "").trim()
        // Marker strings are removed before measuring, so they never count toward the length
        // bounds.
        corrected = corrected.replace("---НАЧАЛО---", "").replace("---КОНЕЦ---", "").trim()
        val n = raw.length
        // Bounds scale with raw: for 200 chars, 50 to 400 pass; for short raw the lower bound goes
        // negative, so any non-empty answer up to n*1.5+100 passes.
        if (corrected.isEmpty() || corrected.length > n * 1.5 + 100 ||
            corrected.length < n * 0.5 - 50
        ) {
            return raw
        }
        return corrected
    }
}
