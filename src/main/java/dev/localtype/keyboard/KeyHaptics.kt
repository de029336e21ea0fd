package dev.localtype.keyboard

import android.view.HapticFeedbackConstants
import android.view.View

object KeyHaptics {
    /** Whether keys give haptic feedback. */
    var enabled = true

    fun perform(view: View?, feedback: Int) {
        if (enabled && view != null) {
            // Ignores only the view's own setting, which onHold turns off.
            view.performHapticFeedback(feedback, HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING)
        }
    }

    fun onHold(view: View, hold: (View) -> Boolean) {
        // Turned off so the system's own long-press buzz doesn't fire; perform still buzzes
        // because it ignores the view setting.
        view.isHapticFeedbackEnabled = false
        // Buzzes only when hold reports the press as handled.
        view.setOnLongClickListener { source ->
            hold(source).also { if (it) perform(source, HapticFeedbackConstants.LONG_PRESS) }
        }
    }
}
