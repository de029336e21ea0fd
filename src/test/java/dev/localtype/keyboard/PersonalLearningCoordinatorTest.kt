/*
 * Exercises PersonalLearningCoordinator over a real PersonalLearningState: completed words are
 * recorded with their preceding words as context and undone on request, and a model request may
 * persist only for a context built from typed words and only until a reset.
 */
package dev.localtype.keyboard

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PersonalLearningCoordinatorTest {
    private val state = PersonalLearningState()

    // Joined as TypingEngine joins it.
    private val learning = PersonalLearningCoordinator(state::record, state::undo)

    private fun learned() = state.entries().map { Triple(it.context, it.word, it.observations) }

    /**
     * Passes the word as both typed and committed text, with TYPED origin and both flags set.
     */
    private fun typed(before: String, word: String) =
        learning.complete(before, word, word, LearningOrigin.TYPED, true, true)

    @Test
    fun aCompletedWordIsLearnedOnceAfterTheOwnWordsAndItsUndoTakesItBack() {
        typed("", "good")
        val morning = typed("good ", "morning")
        // good had no words before it, so only morning is learned, with good as its context.
        assertEquals(listOf(Triple(listOf("good"), "morning", 1)), learned())
        assertEquals(listOf("good", "morning"), learning.context("good morning "))
        assertTrue(learning.undo(morning))
        assertEquals(emptyList<Any>(), learned())
        assertEquals(emptyList<String>(), learning.context("good morning "))
        // A second undo of the same completion finds nothing to take back.
        assertFalse(learning.undo(morning))
    }

    @Test
    fun aModelAnswerPersistsOnlyAfterOwnWordsAndUntilTheContextIsDropped() {
        typed("", "good")
        typed("good ", "morning")
        val request = learning.modelRequest("good morning ", true)
        assertTrue(request.persists(learning.generation))
        // bad was never typed, so this context may not persist.
        assertFalse(learning.modelRequest("bad morning ", true).mayPersist)
        learning.reset(PersonalContextTrace.ResetReason.CURSOR)
        // After a reset the earlier request no longer persists against the current generation.
        assertFalse(request.persists(learning.generation))
    }
}
