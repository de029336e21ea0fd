/*
 * Adapts a DeleteTally to the (Boolean) -> Unit callback shape, adding no logic.
 */
package dev.localtype.keyboard

// Forwards each deletion result to the shared tally.
internal class ForgetLearnedWordsPersonalReporter(private val tally: DeleteTally) : (Boolean) -> Unit {
    override fun invoke(ok: Boolean) {
        tally.report(ok)
    }
}
