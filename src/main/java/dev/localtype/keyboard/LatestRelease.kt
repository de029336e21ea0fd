package dev.localtype.keyboard

/** Fetch the newest published release, or return `null`. */
internal suspend fun SettingsActivity.latestRelease(): ReleaseInfo? =
    UpdateChecker.latest()
