/*
 * Suspends while CopyTransfer reads the source Uri, and returns its possibly-null Read unchanged.
 */
package dev.localtype.keyboard

import android.content.Context
import android.net.Uri

suspend fun readCopy(
    app: Context,
    source: Uri,
): KeyboardCopy.Read? = CopyTransfer.read(app, source)
