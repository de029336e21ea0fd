/*
 * Refreshes the settings screen's model section, first reading the system model status when asked.
 * An import in progress is shown on its own and ends the call. Otherwise the installed model,
 * download progress, partial bytes and leftover files are read on the IO dispatcher, and one
 * status message is picked from them in a fixed order of priority. The call then sets the
 * download, cancel, import and remove buttons, stores the set-up state and summary, and refreshes
 * the section. Activity fields such as lastNanoState and modelProgressChecked keep their values
 * between calls, so a call with includeNano false reuses the last system model status.
 */
package dev.localtype.keyboard

import android.app.ActivityManager
import android.view.View
import dev.localtype.modelkit.ModelDownloadProgress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SettingsActivity.refreshModelStateBody(includeNano: Boolean) {
    // Järjestelmämallin (Nano) tila haetaan vain pyydettäessä.
    if (includeNano) {
        val nano = FoundationModelProviderFactory.systemDownloader(this)
        val status = withContext(Dispatchers.Default) { state(nano) }
        lastNanoState = status
        nanoState?.text = nanoMessage(status)
        // The prepare button appears only when the system model can still be downloaded.
        nanoPrepare?.visibility = if (status == FoundationModelStatus.SYSTEM_MODEL_DOWNLOADABLE) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }
    val gemma = FoundationModelProviderFactory.installer(this)
    // Käynnissä oleva tuonti näytetään sellaisenaan, eikä muuta tilaa päivitetä.
    val importing = gemma.importProgress
    if (importing != null) {
        // Mallit-osio avataan vain ensimmäisellä tarkistuskerralla.
        if (!modelProgressChecked) {
            modelProgressChecked = true
            modelsSection.setOpen(open = true, focus = false)
        }
        showImportProgress(importing)
        // Button visibility, labels, the summary and the section refresh are all skipped while an
        // import runs.
        return
    }
    gemmaImport?.isEnabled = true
    val installed = withContext(Dispatchers.IO) { gemma.installedModel() }
    val progress = withContext(Dispatchers.IO) { gemma.downloadProgress(this@refreshModelStateBody) }
    // Avautuu vain kerran, ja vain jos lataus on silloin käynnissä.
    if (!modelProgressChecked) {
        modelProgressChecked = true
        if (progress.isActive) modelsSection.setOpen(open = true, focus = false)
    }
    // Lainattu malli tarkistetaan vain, kun omaa mallia ei ole eikä latausta ole käynnissä.
    val borrowed = installed == null && !progress.isActive &&
        withContext(Dispatchers.IO) { borrowed(gemma) }
    // The && short-circuits, so the two-copies check on the IO dispatcher runs only when a model
    // is installed and no download is active.
    val inBothPlaces = installed != null && !progress.isActive &&
        withContext(Dispatchers.IO) { twoCopies(gemma) }
    val partialModelBytes = withContext(Dispatchers.IO) { partialBytes(gemma) }
    val leftoverModel = withContext(Dispatchers.IO) { modelFilesRemain(gemma) }
    // Mahtuuko ladattava malli puhelimen muistiin.
    val pinned = gemma.downloadableModel
    val activityManager = getSystemService(ActivityManager::class.java)
    val memory = ActivityManager.MemoryInfo().also {
        activityManager.getMemoryInfo(it)
    }
    // With no pinned model there is nothing to size, so it counts as fitting.
    val gemmaFits = pinned == null ||
        GemmaFit.fits(pinned.bytes, memory.totalMem, activityManager.isLowRamDevice)
    this.gemmaFits = gemmaFits
    // The Nano text is set again from the stored status after this.gemmaFits is updated.
    if (includeNano) lastNanoState?.let { nanoState?.text = nanoMessage(it) }
    // This is a pair of the formatted saved size and full size, made only when a pinned model
    // exists and some bytes are kept. Both the failed and the kept messages use it.
    val partialMessage = if (pinned != null && partialModelBytes > 0) {
        ModelKitBridge.formatBytes(partialModelBytes) to ModelKitBridge.formatBytes(pinned.bytes)
    } else {
        null
    }
    // The order matters: download states come first, then the installed model, leftover files, a
    // borrowed model, a failure, kept partial bytes, a phone too small, and an optional model. The
    // percentage is clamped to a divisor of at least 1, so 50 of 200 bytes gives 25, while a total
    // of 0 divides by 1 instead of failing.
    val message = if (progress.state == ModelDownloadProgress.State.DOWNLOADING) {
        getString(
            R.string.models_gemma_downloading,
            ModelKitBridge.formatBytes(progress.bytes),
            ModelKitBridge.formatBytes(progress.totalBytes),
            progress.bytes * 100 / progress.totalBytes.coerceAtLeast(1),
        )
    } else if (progress.state == ModelDownloadProgress.State.WAITING_FOR_NETWORK) {
        if (partialModelBytes > 0) {
            getString(R.string.models_gemma_waiting_saved, ModelKitBridge.formatBytes(partialModelBytes))
        } else {
            getString(R.string.models_gemma_waiting)
        }
    } else if (progress.state == ModelDownloadProgress.State.VERIFYING) {
        getString(R.string.models_gemma_verifying)
    } else if (installed != null) {
        listOf(
            getString(R.string.models_gemma_ready, installed.name, ModelKitBridge.formatBytes(installed.sizeBytes)),
            getString(
                when {
                    // The second sentence tells when the model will be used: after Nano if Nano is
                    // ready, otherwise on tap or on pause, depending on the setting.
                    lastNanoState == FoundationModelStatus.READY -> R.string.models_gemma_ready_after_nano
                    KeyboardSettings.modelOnTap(this) -> R.string.models_gemma_ready_on_tap
                    else -> R.string.models_gemma_ready_on_pause
                },
            ),
            if (inBothPlaces) getString(R.string.models_gemma_two_copies) else null,
        ).filterNotNull().joinToString(" ")
    } else if (leftoverModel) {
        getString(R.string.models_gemma_files_remain)
    } else if (borrowed) {
        getString(R.string.models_gemma_borrowed)
    } else if (progress.state == ModelDownloadProgress.State.FAILED) {
        val failure = progress.message
            ?: getString(R.string.models_gemma_failed)
        // When there is no partialMessage, orEmpty makes this an empty string, so the failure text
        // is left unchanged.
        val kept = partialMessage?.let { (small, big) ->
            " " + getString(R.string.models_gemma_failed_kept, small, big)
        }.orEmpty()
        failure + kept
    } else if (partialMessage != null) {
        getString(R.string.models_gemma_kept, partialMessage.first, partialMessage.second)
    } else if (pinned != null && !gemmaFits) {
        val gig = GemmaFit.tooSmall(pinned.bytes, memory.totalMem)
        getString(R.string.models_gemma_too_small, pinned.displayName, gig.neededGb, gig.phoneGb)
    } else if (pinned != null) {
        getString(R.string.models_gemma_optional)
    } else {
        getString(R.string.models_gemma_not_installed)
    }
    // Jakamis- ja poistovirheet näytetään tilatekstin edellä.
    val errors = listOfNotNull(modelSharingError, modelRemovalError).joinToString(" ")
    val gemmaState = if (errors.isNotEmpty()) "$errors $message" else message
    // The ongoing download marker is passed only while downloading with no error text in front.
    showGemmaState(gemmaState, if (progress.state == ModelDownloadProgress.State.DOWNLOADING && errors.isEmpty()) SettingsActivity.Ongoing.DOWNLOAD else null)
    // The download button needs no installed or borrowed model, no active progress, and a fit,
    // where a missing pinned model counts as a fit.
    gemmaDownload?.visibility =
        if (installed == null && !borrowed && !progress.isActive && gemmaFits) View.VISIBLE else View.GONE
    gemmaCancel?.visibility = if (progress.isActive) View.VISIBLE else View.GONE
    gemmaImport?.visibility = if (progress.isActive) View.GONE else View.VISIBLE
    val gemmaImportLabel =
        getString(
            when {
                installed != null -> R.string.models_gemma_replace
                !gemmaFits -> R.string.models_gemma_import_smaller
                else -> R.string.models_gemma_import
            },
        )
    // The text is assigned only when it differs from the label already shown.
    gemmaImport?.let { if (it.text.toString() != gemmaImportLabel) it.text = gemmaImportLabel }
    // The remove button is for leftover or partial files and appears only while no download is
    // active.
    gemmaRemove?.visibility = if ((leftoverModel || partialModelBytes > 0) && !progress.isActive) View.VISIBLE else View.GONE
    val gemmaRemoveLabel =
        getString(
            when {
                installed != null -> R.string.models_gemma_remove
                leftoverModel -> R.string.models_gemma_remove_files
                else -> R.string.models_gemma_discard_partial
            },
        )
    gemmaRemove?.let { if (it.text.toString() != gemmaRemoveLabel) it.text = gemmaRemoveLabel }
    // The set-up state is stored only after some call has read a Nano status.
    lastNanoState?.let {
        KeyboardSettings.rememberModelSetUp(
            this,
            SparkleRules.modelSetUp(it, gemmaInstalled = installed != null, borrowed = borrowed),
        )
    }
    // Mallirivin tiivistelmä: käynnissä oleva lataus menee kaiken muun edelle.
    val nanoReady = lastNanoState == FoundationModelStatus.READY
    // An active download wins. Then Nano ready with an installed model, Nano alone, nothing at
    // all, and otherwise our own or a borrowed model.
    modelsSummary = getString(
        when {
            progress.state == ModelDownloadProgress.State.DOWNLOADING -> R.string.models_summary_downloading
            nanoReady && installed != null -> R.string.models_summary_both
            nanoReady -> R.string.models_summary_nano
            installed == null && !borrowed -> R.string.models_summary_none
            else -> R.string.models_summary_gemma
        },
    )
    // This runs last, so the section sees the new modelsSummary.
    modelsSection.refresh()
}
