/*
 * Suspending call that returns the status reported by the service's foundation model.
 */
package dev.localtype.keyboard

internal class ModelStatusQuery(private val service: LocalTypeInputMethodService) {
    suspend operator fun invoke(): FoundationModelStatus = service.foundationModel.status()
}
