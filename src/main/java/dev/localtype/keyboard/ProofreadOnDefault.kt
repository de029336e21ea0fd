/*
 * Runs proofreadOrRewrite on the Default dispatcher under NonCancellable, so the model call keeps
 * running to completion even when the calling coroutine is cancelled.
 */
package dev.localtype.keyboard

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

private suspend fun LocalTypeInputMethodService.proofreadOnDefault(
    rewrite: RewriteStyle?,
    request: ProofreadRequest,
): String? = withContext(NonCancellable + Dispatchers.Default) {
    proofreadOrRewrite(rewrite, request)
}
