/*
 * Exposes the service's arrowMove as a function of a move and a selecting flag.
 */
package dev.localtype.keyboard

internal class ArrowMoveAction(private val service: LocalTypeInputMethodService) : (ArrowMove, Boolean) -> Unit {
    override fun invoke(move: ArrowMove, selecting: Boolean) = service.arrowMove(move, selecting)
}
