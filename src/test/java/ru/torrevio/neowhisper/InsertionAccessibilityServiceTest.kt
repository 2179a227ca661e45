/*
 * Runs the accessibility service under Robolectric, with hand-built node trees serving as the
 * active window. The companion helpers connect the service as the system would and build a root, a
 * plain middle node and a focused editable field, so the search must descend two levels;
 * OverlayServiceTest reuses these helpers. Results are read back from the actions recorded by the
 * field's shadow. tearDown clears the static instance so one test's service never leaks into the
 * next.
 */
package ru.torrevio.neowhisper

import android.content.ClipboardManager
import android.content.Context
import android.view.accessibility.AccessibilityNodeInfo

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InsertionAccessibilityServiceTest {

    @After fun tearDown() { InsertionAccessibilityService.instance = null }

    @Test
    fun insertsAtCursorReplacingSelectionInFocusedField() {
        val (svc, field) = connectedWithField("Привет мир", 7, 10)
        assertSame(svc, InsertionAccessibilityService.instance)
        assertTrue(svc.insertIntoFocused("всем"))
        // Exactly one action is recorded, and it is the set-text action.
        assertEquals(AccessibilityNodeInfo.ACTION_SET_TEXT, shadowOf(field).performedActionsWithArgs.single().first)
        // The selection 7..10 in "Привет мир" is replaced by "всем".
        assertEquals("Привет всем", setText(field))
    }

    @Test
    fun hintIsReplacedAndNoCursorAppends() {
        val (svc, hinted) = connectedWithField("Поиск", -1, -1)
        // With the hint showing, "Поиск" counts as empty and is replaced outright.
        hinted.isShowingHintText = true
        svc.insertIntoFocused("кот")
        assertEquals("кот", setText(hinted))
        // A -1 cursor falls back to the end of the text: "abc" + "d".
        val (svc2, plain) = connectedWithField("abc", -1, -1)
        svc2.insertIntoFocused("d")
        assertEquals("abcd", setText(plain))
    }

    @Test
    fun noFocusedEditableFieldOrNoWindowGivesFalse() {
        val svc = connect()
        // No root has been set here, so rootInActiveWindow is null.
        assertFalse(svc.insertIntoFocused("x"))
        val root = AccessibilityNodeInfo.obtain()
        // One child is focused but read-only, the other editable but unfocused, so neither
        // qualifies.
        shadowOf(root).addChild(AccessibilityNodeInfo.obtain().apply { isFocused = true; isEditable = false })
        shadowOf(root).addChild(AccessibilityNodeInfo.obtain().apply { isFocused = false; isEditable = true })
        shadowOf(svc).setRootInActiveWindow(root)
        assertFalse(svc.insertIntoFocused("x"))
    }

    @Test
    fun setClipboardLeavesPlainText() {
        val svc = connect()
        InsertionAccessibilityService.setClipboard(svc, "текст")
        val cm = svc.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("текст", cm.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun destroyClearsInstance() {
        val controller = Robolectric.buildService(InsertionAccessibilityService::class.java).create()
        connected(controller.get())
        // Destroy goes through the real service lifecycle, unlike the connect call, which is made
        // by reflection.
        controller.destroy()
        assertEquals(null, InsertionAccessibilityService.instance)
    }

    /**
     * single() also asserts that the node received exactly one action.
     */
    private fun setText(node: AccessibilityNodeInfo) = shadowOf(node).performedActionsWithArgs.single()
        .second.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE).toString()

    companion object {
        /** The system's connect call, as the host makes it when the user enables the service. */
        fun connected(svc: InsertionAccessibilityService) = svc.also {
            // onServiceConnected is protected, so it is reached by reflection to publish the
            // instance.
            InsertionAccessibilityService::class.java.getDeclaredMethod("onServiceConnected")
                .apply { isAccessible = true }.invoke(it)
        }

        fun connect() = connected(Robolectric.setupService(InsertionAccessibilityService::class.java))

        /** A window root holding a plain node, which holds a focused editable field. */
        fun connectedWithField(text: String, selStart: Int, selEnd: Int): Pair<InsertionAccessibilityService, AccessibilityNodeInfo> {
            val svc = connect()
            // Text and selection are set before the node joins the tree; selStart and selEnd may
            // be -1 to mean no cursor.
            val field = AccessibilityNodeInfo.obtain().apply {
                isFocused = true; isEditable = true; this.text = text; setTextSelection(selStart, selEnd)
            }
            val root = AccessibilityNodeInfo.obtain()
            val middle = AccessibilityNodeInfo.obtain()
            shadowOf(root).addChild(middle)
            shadowOf(middle).addChild(field)
            shadowOf(svc).setRootInActiveWindow(root)
            return svc to field
        }
    }
}
