/*
 * Bundles the state one version-button click needs and forwards it, with the clicked view, to
 * SettingsActivity.Companion.onVersionButtonClick; the listener holds no logic of its own.
 */
package dev.localtype.keyboard

import android.content.pm.PackageInfo
import android.view.View
import android.widget.Button
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * The holder box is shared by reference, so whatever the handler stores in it persists across
 * clicks.
 */
class VersionClickListener(
    @JvmField
    val holder: Ref.ObjectRef<Any?>, 
    @JvmField
    val callback: () -> Any?, 
    @JvmField
    val button: Button, 
    @JvmField
    val textView: TextView, 
    @JvmField
    val activity: SettingsActivity, 
    @JvmField
    val value: Long, 
    @JvmField
    val packageInfo: PackageInfo) : View.OnClickListener {

    override fun onClick(view: View?) {
        SettingsActivity.Companion.onVersionButtonClick(
            this.holder,
            this.callback,
            this.button,
            this.textView,
            this.activity,
            this.value,
            this.packageInfo,
            view)
    }
}
