package dev.localtype.keyboard

import android.content.Context
import android.net.Uri
import dev.localtype.modelkit.ModelDownloadProgress
import dev.localtype.modelkit.PinnedModel
import java.io.IOException

/**
 * What a model source must supply beyond the [FoundationModelProvider] surface:
 * discovering what is installed, installing and removing it, and downloading it.
 */
interface FoundationModelInstaller {

    /**
     * The model files this source runs from on this device, if any.
     */
    fun installedModel(): InstalledModel?

    fun hasModelFiles(): Boolean = installedModel() != null

    /** Name of the model shown to the user. */
    val displayName: String

    /**
     * Installs the model from [source], reporting progress through [onProgress]
     * and the outcome through [onResult].
     */
    fun install(context: Context, source: Uri, onProgress: (Int) -> Unit, onResult: (Result<InstalledModel>) -> Unit)

    /** Percent done of the current install, or null when nothing runs. */
    val importProgress: Int?
        get() = null

    /** Remove the model files. */
    @Throws(IOException::class)
    fun remove()

    /** The model that can be downloaded, or null where there is nothing to offer. */
    val downloadableModel: PinnedModel?
        get() = null

    /** Bytes of an unfinished download. */
    fun partialDownloadBytes(): Long = 0L

    /** Starts a download; unsupported by default. */
    fun startDownload(context: Context, wifiOnly: Boolean): Result<Unit> =
        Result.failure(UnsupportedOperationException())

    /** The state of the download; idle by default. */
    fun downloadProgress(context: Context): ModelDownloadProgress =
        ModelDownloadProgress(ModelDownloadProgress.State.IDLE)

    /** Stop a download. */
    fun cancelDownload(context: Context) {}

    /**
     * Ask a companion for this model.
     */
    suspend fun sharedFromPeer(): Boolean = false

    /**
     * Whether a companion holds a copy of the model too.
     */
    suspend fun peerHasCopyToo(): Boolean = false

}
