/*
 * Wraps DeleteTally.report as a (Boolean) -> Unit function object, adding no logic.
 */
package dev.localtype.keyboard

// Forwards each deletion result to the shared tally.
internal class ForgetLearnedWordsLogReporter(private val tally: DeleteTally) : (Boolean) -> Unit {
    override fun invoke(ok: Boolean) {
        tally.report(ok)
    }
}
