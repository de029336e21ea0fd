/*
 * Suspending call returning the foundation model's status, the same lookup ModelStatusQuery makes.
 */
package dev.localtype.keyboard

internal class ProofreadModelStatus(private val service: LocalTypeInputMethodService) {
    suspend operator fun invoke(): FoundationModelStatus = service.foundationModel.status()
}
