/*
 * Starts the model download on the IO dispatcher with the Wi-Fi-only choice, then back on the
 * caller's context either refreshes model state or routes the failure, sending permission denials
 * to a help screen and any other error to the state message.
 */
package dev.localtype.keyboard

import android.widget.CheckBox
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Start the model download after the user confirms, then report the outcome. */
internal suspend fun SettingsActivity.confirmDownloadResult(wifiOnly: CheckBox) {
    val result = withContext(Dispatchers.IO) {
        FoundationModelProviderFactory.installer(this@confirmDownloadResult)
            .startDownload(this@confirmDownloadResult, wifiOnly.isChecked)
    }
    // A null error message becomes an empty string for the permission help, but the generic
    // start-failed text for any other error.
    result.fold(
        onSuccess = { refreshModelState() },
        onFailure = { error ->
            when (error) {
                is NetworkPermissionDenied -> showNetworkPermissionHelp(error.message.orEmpty())
                else -> showGemmaState(
                    error.message ?: getString(R.string.models_download_start_failed),
                )
            }
        },
    )
}
