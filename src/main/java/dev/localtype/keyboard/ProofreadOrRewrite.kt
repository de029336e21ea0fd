/*
 * Chooses between rewriting the request's original text in a given style and plain proofreading of
 * it.
 */
package dev.localtype.keyboard

internal suspend fun LocalTypeInputMethodService.proofreadOrRewrite(
    rewrite: RewriteStyle?,
    request: ProofreadRequest,
): String? = if (rewrite != null) {
    rewriteWith(rewrite, request.original)
} else {
    foundationModel.proofread(request.original)
}
