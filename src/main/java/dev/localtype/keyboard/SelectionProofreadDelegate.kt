package dev.localtype.keyboard

import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Button

/** The strip's proofread-selection action is a TextView that TalkBack reads as a button. */
class SelectionProofreadDelegate : View.AccessibilityDelegate() {
    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(host, info)
        info.className = Button::class.java.name
    }
}
