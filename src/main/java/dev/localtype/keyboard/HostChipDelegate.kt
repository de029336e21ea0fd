package dev.localtype.keyboard

import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Button

/** The host chip is a TextView that completes an address when tapped: TalkBack reads it as a button. */
class HostChipDelegate : View.AccessibilityDelegate() {
    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(host, info)
        info.className = Button::class.java.name
    }
}
