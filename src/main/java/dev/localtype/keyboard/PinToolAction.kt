/*
 * Exposes the service's pinTool as a function taking a strip tool.
 */
package dev.localtype.keyboard

internal class PinToolAction(private val service: LocalTypeInputMethodService) : (StripTool) -> Unit {
    override fun invoke(tool: StripTool) = service.pinTool(tool)
}
