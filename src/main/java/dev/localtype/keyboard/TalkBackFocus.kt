/*
 * Moves accessibility focus to views, but only while touch exploration is enabled.
 */
package dev.localtype.keyboard

import android.view.View
import android.view.accessibility.AccessibilityManager
import android.view.accessibility.AccessibilityNodeInfo

internal object TalkBackFocus {
    fun isExploring(view: View): Boolean =
        view.context.getSystemService(AccessibilityManager::class.java)?.isTouchExplorationEnabled == true

    fun moveTo(target: View?) {
        if (target == null || !isExploring(target)) return
        // Posting defers the focus action, and the isShown check skips a view that is hidden or
        // detached by the time it runs.
        target.post { if (target.isShown) target.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null) }
    }

    fun isOn(view: View): Boolean = view.createAccessibilityNodeInfo().isAccessibilityFocused
}
