package dev.localtype.keyboard

/** Fetch the newest published release, or return `null`. */
private suspend fun SettingsActivity.latestRelease(): ReleaseInfo? =
    UpdateChecker.latest()
