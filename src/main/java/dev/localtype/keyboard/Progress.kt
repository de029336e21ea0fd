/*
 * Gets download progress from the installer by passing the settings activity straight through to
 * it.
 */
package dev.localtype.keyboard

import dev.localtype.modelkit.ModelDownloadProgress

fun progress(
    installer: FoundationModelInstaller,
    activity: SettingsActivity,
): ModelDownloadProgress = installer.downloadProgress(activity)
