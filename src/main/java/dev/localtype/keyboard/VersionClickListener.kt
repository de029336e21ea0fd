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
 * The newer-release box is shared by reference, so what the handler stores in it persists across
 * clicks.
 */
class VersionClickListener(
    @JvmField
    val newer: Ref.ObjectRef<Any?>, 
    @JvmField
    val openPage: () -> Any?, 
    @JvmField
    val button: Button, 
    @JvmField
    val status: TextView, 
    @JvmField
    val activity: SettingsActivity, 
    @JvmField
    val versionCode: Long, 
    @JvmField
    val packageInfo: PackageInfo) : View.OnClickListener {

    override fun onClick(view: View?) {
        SettingsActivity.Companion.onVersionButtonClick(
            this.newer,
            this.openPage,
            this.button,
            this.status,
            this.activity,
            this.versionCode,
            this.packageInfo,
            view)
    }
}
