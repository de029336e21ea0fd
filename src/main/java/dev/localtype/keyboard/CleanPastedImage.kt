package dev.localtype.keyboard

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/**
 * Cleans the pasted image at [uri]. [CoroutineScope.isActive] lets the cleaning
 * check whether the calling scope is still active.
 */
internal fun CoroutineScope.cleanPastedImage(context: Context?, uri: Uri): PastedImages.Outcome =
    PastedImages.clean(context!!, uri) { isActive }
