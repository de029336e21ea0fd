/*
 * Forwards each click, with the view and its captured tap counter, label, runnable and two shared
 * boxes, to SettingsActivity.Companion.onSecretTapClick.
 */
package dev.localtype.keyboard

import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref

class SecretTapClickListener(
    @JvmField
    val taps: SecretTaps, 
    @JvmField
    val tagline: TextView, 
    @JvmField
    val openChat: Runnable, 
    @JvmField
    val activity: SettingsActivity, 
    @JvmField
    val originalText: Ref.ObjectRef<Any?>, 
    @JvmField
    val pendingRestore: Ref.ObjectRef<Any?>) : View.OnClickListener {

    /**
     * The listener has only vals, so any state carried between clicks lives in taps or the boxes.
     */
    override fun onClick(view: View?) {
        SettingsActivity.Companion.onSecretTapClick(
            this.taps,
            this.tagline,
            this.openChat,
            this.activity,
            this.originalText,
            this.pendingRestore,
            view)
    }
}
