package dev.localtype.keyboard

import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Button
import android.widget.TextView

/**
 * The strip's notice is read as plain text, and as a button only while it is clickable, when
 * it opens Settings after the blocked words failed to load.
 */
class PrivateNoticeDelegate : View.AccessibilityDelegate() {
    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(host, info)
        info.className = if (host.isClickable) Button::class.java.name else TextView::class.java.name
    }
}
