/*
 * Exposes the service's runTool as a function taking a strip tool.
 */
package dev.localtype.keyboard

internal class RunToolAction(private val service: LocalTypeInputMethodService) : (StripTool) -> Unit {
    override fun invoke(tool: StripTool) = service.runTool(tool)
}
