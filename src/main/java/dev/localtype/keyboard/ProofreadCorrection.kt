/*
 * Suspending call that returns corrected text for the request's original, or null when none comes
 * back.
 */
package dev.localtype.keyboard

internal class ProofreadCorrection(
    private val rewrite: RewriteStyle?,
    private val service: LocalTypeInputMethodService,
    private val request: ProofreadRequest
) {
    /**
     * A null rewrite style means plain foundation-model proofreading; any style goes through the
     * service's rewriteWith.
     */
    suspend operator fun invoke(): String? = when (rewrite) {
        null -> service.foundationModel.proofread(request.original)
        else -> service.rewriteWith(rewrite, request.original)
    }
}
