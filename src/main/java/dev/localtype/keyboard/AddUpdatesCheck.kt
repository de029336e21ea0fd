package dev.localtype.keyboard

import android.content.pm.PackageInfo
import android.os.Build
import android.widget.Button
import android.widget.TextView
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Update check: fetch the latest release and show the result. */
internal suspend fun SettingsActivity.addUpdatesCheck(
    action: Button,
    status: TextView,
    newer: Ref.ObjectRef<ReleaseInfo?>,
    code: Long,
    info: PackageInfo,
) {
    // The network fetch runs on the IO dispatcher; the UI updates below run back on the caller's
    // context.
    val release = withContext(Dispatchers.IO) { UpdateChecker.latest() }
    // Re-enabled whether or not the fetch succeeded.
    action.isEnabled = true
    // Only a successful fetch is recorded; a failed check keeps the previous result,
    // so the banner only ever reflects a fetch that actually happened.
    if (release != null) {
        KeyboardSettings.setChecked(
            this, release, release.installable(Build.SUPPORTED_ABIS), System.currentTimeMillis()
        )
        refreshUpdateBanner(true)
    }
    when {
        release == null -> {
            status.text = getString(R.string.updates_unreachable)
            // Even when unreachable, `newer` holds a release so the action still leads to the
            // release page.
            newer.element = ReleaseInfo(Int.MAX_VALUE, "")
            action.text = getString(R.string.updates_open_page)
        }
        // A newer release whose APK this device's ABIs can't run:
        // name the situation instead of offering a download that cannot load.
        release.isNewerThan(code) &&
                !release.installable(Build.SUPPORTED_ABIS) -> {
            // `newer` and the button text are left unchanged here.
            status.text = getString(R.string.updates_unsupported, release.versionName)
        }
        release.isNewerThan(code) -> {
            status.text = getString(R.string.updates_available, release.versionName)
            newer.element = release
            action.text = getString(R.string.updates_open_page)
        }
        else -> status.text = getString(R.string.updates_current, info.versionName)
    }
}
