/*
 * Lets a DeleteTally be passed wherever a (Boolean) -> Unit callback is expected.
 */
package dev.localtype.keyboard

// Forwards each deletion result to the shared tally.
internal class ForgetLearnedWordsJournalReporter(private val tally: DeleteTally) : (Boolean) -> Unit {
    override fun invoke(ok: Boolean) {
        tally.report(ok)
    }
}
