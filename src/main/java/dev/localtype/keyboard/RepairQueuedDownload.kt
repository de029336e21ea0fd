/*
 * Hands the activity to ModelKitBridge and returns its Result without changing it.
 */
package dev.localtype.keyboard

fun repairQueuedDownload(activity: SettingsActivity): Result<Unit> =
    ModelKitBridge.repairQueuedDownload(activity)
