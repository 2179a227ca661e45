/*
 * Pins down TextCleaner's rules. Framing phrases are cut only at the start and end of a
 * transcript, and consecutive repeated sentences collapse regardless of case and spacing.
 * guardCorrection falls back to the raw text when the model's answer is cut off, missing, too long
 * or too short, and strips the start and end markers.
 */
package ru.torrevio.neowhisper

import org.junit.Assert.assertEquals
import org.junit.Test

class TextCleanerTest {

    @Test
    fun framingPhrasesTrimmedOnlyAtTheEnds() {
        assertEquals("Привет. Продолжение следует. Как дела?", TextCleaner.cleanTranscript(
            "Субтитры сделал DimaTorzok. Привет. Продолжение следует. Как дела? Спасибо за просмотр! Подписывайтесь на канал."))
        assertEquals("", TextCleaner.cleanTranscript("Продолжение следует..."))
    }

    @Test
    fun consecutiveRepeatsDropped() {
        // Only neighbouring sentences are merged: the final "Да." follows "Нет." and stays.
        assertEquals("Да. Нет. Да.", TextCleaner.cleanTranscript("Да. да.  Да. Нет. Да."))
    }

    @Test
    fun guardCorrectionKeepsRawOutsideBoundsAndStripsMarkers() {
        val raw = "а".repeat(200)
        // A cut-off answer with the "length" finish reason is refused, even though its length
        // matches the raw text.
        assertEquals(raw, TextCleaner.guardCorrection(raw, "б".repeat(200), "length"))
        assertEquals(raw, TextCleaner.guardCorrection(raw, null, "stop"))
        // For 200 raw characters, answers of 401 and 49 characters fall outside the accepted
        // range, while 50 passes even with a null finish reason.
        assertEquals(raw, TextCleaner.guardCorrection(raw, "б".repeat(401), "stop"))
        assertEquals(raw, TextCleaner.guardCorrection(raw, "б".repeat(49), "stop"))
        assertEquals("б".repeat(50), TextCleaner.guardCorrection(raw, "б".repeat(50), null))
        assertEquals("Текст.", TextCleaner.guardCorrection("текст", "---НАЧАЛО---\nТекст.\n---КОНЕЦ---", "stop"))
        // Markers with nothing between them leave the raw text in place.
        assertEquals("текст", TextCleaner.guardCorrection("текст", "---НАЧАЛО------КОНЕЦ---", "stop"))
    }
}
