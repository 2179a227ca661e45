/*
 * Inserts dictated text into whichever editable field has focus in the active window, using the
 * accessibility API. It also exposes the connected service through a static handle. The system's
 * connect call publishes the instance, and unbind or destroy withdraw it, so callers check it for
 * null before inserting and can fall back to setClipboard. insertIntoFocused finds the field with
 * a depth-first walk, rebuilds the whole field text around the cursor, and hands it back with one
 * set-text action.
 */
package ru.torrevio.neowhisper

import android.accessibilityservice.AccessibilityService
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

/** Types dictated text into the input-focused field of the active window. */
class InsertionAccessibilityService : AccessibilityService() {

    companion object {
        /**
         * The connected service, or null. Volatile so reads from other threads see the latest value.
         */
        @Volatile var instance: InsertionAccessibilityService? = null

        /** Puts the text on the primary clip as plain text; may throw, the caller catches. */
        fun setClipboard(context: Context, text: String) {
            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("NeoWhisper", text))
        }
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        // Until this runs, instance stays null and the onboarding screen shows accessibility as
        // denied.
        instance = this
    }

    override fun onUnbind(intent: Intent?): Boolean {
        // Cleared on both unbind and destroy, so no caller keeps reaching a disconnected service.
        instance = null
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        instance = null
        super.onDestroy()
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}

    /**
     * Inserts text at the focused field's cursor, replacing any selected range, with ACTION_SET_TEXT.
     * False when there is no window, no focused editable field, or the action fails.
     */
    fun insertIntoFocused(text: String): Boolean {
        val node = findFocusedEditable(rootInActiveWindow ?: return false) ?: return false
        // A field that shows only its hint has no text of its own: the dictation replaces the hint.
        val old = if (node.isShowingHintText) "" else node.text?.toString().orEmpty()
        // No cursor (-1) or one outside the text puts the insertion at the end.
        val selStart = node.textSelectionStart.takeIf { it in 0..old.length } ?: old.length
        // An invalid end collapses onto the start, which turns the call into a plain insert at the
        // cursor.
        val selEnd = node.textSelectionEnd.takeIf { it in 0..old.length } ?: selStart
        val args = Bundle().apply {
            putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE,
                old.substring(0, minOf(selStart, selEnd)) + text + old.substring(maxOf(selStart, selEnd)))
        }
        return node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args)
    }

    /** Walks the tree; findFocus is not used so the walk works on every host. */
    private fun findFocusedEditable(node: AccessibilityNodeInfo): AccessibilityNodeInfo? {
        // Pre-order search: the first node in tree order that is both focused and editable wins,
        // and a focused read-only node or an unfocused editable one is passed over.
        if (node.isFocused && node.isEditable) return node
        for (i in 0 until node.childCount) {
            // Null children are skipped, and the search continues with the next sibling.
            val found = node.getChild(i)?.let { findFocusedEditable(it) }
            if (found != null) return found
        }
        return null
    }
}
