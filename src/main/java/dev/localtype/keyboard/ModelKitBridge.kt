package dev.localtype.keyboard

import android.content.Context
import dev.localtype.modelkit.ModelDownloads
import dev.localtype.modelkit.ModelImportRules
import dev.localtype.modelkit.ModelSharing
import java.io.IOException

/**
 * Entry into ModelKit for model-data helpers.
 */
object ModelKitBridge {
    const val LOAD_TIMEOUT_MS = 120_000L

    /** Human-friendly byte size. */
    fun formatBytes(bytes: Long): String = ModelImportRules.formatBytes(bytes)

    /** Whether model sharing is offered on this device at all. */
    fun sharingOffered(sdk: Int): Boolean = ModelSharing.offered(sdk)

    /** Whether the user has opted into model sharing. */
    fun sharingEnabled(context: Context): Boolean = ModelSharing.enabled(context)

    /** Enable or disable model sharing. */
    @Throws(IOException::class)
    fun setSharingEnabled(context: Context, on: Boolean) = ModelSharing.setEnabled(context, on)

    /**
     * Re-enqueue the model download if it is queued behind the VPN network
     * constraint.
     */
    fun repairQueuedDownload(context: Context) =
        ModelDownloads.repairQueuedVpnConstraint(context)
}
