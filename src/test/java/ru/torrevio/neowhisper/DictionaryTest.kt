/*
 * Checks that the shipped dictionary asset loads into terms, the glossary prompt and the mapping
 * lines. It also checks that generated resource ids resolve to the packaged resources.
 */
package ru.torrevio.neowhisper

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DictionaryTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun loadsShippedAssetIntoGlossaryAndMapping() {
        val d = Dictionary.load(context)
        assertTrue(d.terms.keys.containsAll(listOf("Kotlin", "GitHub", "Docker")))
        assertTrue(d.glossaryPrompt().contains("Kotlin, GitHub, Docker"))
        val lines = d.mappingLines().lines()
        // One mapping line per spoken variant: the line count equals the total size of all the
        // terms' value lists, with lines such as "котлин → Kotlin".
        assertEquals(d.terms.values.sumOf { it.size }, lines.size)
        assertTrue(lines.contains("котлин → Kotlin"))
    }

    @Test
    fun committedIdsResolveToPackagedResources() {
        assertEquals("NeoWhisper", context.getString(R.string.app_name))
        assertEquals(0xFFE53935.toInt(), context.getColor(R.color.bubble_rec))
        assertEquals("ru.torrevio.neowhisper:id/startBtn", context.resources.getResourceName(R.id.startBtn))
    }
}
