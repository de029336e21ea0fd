/*
 * Undoes a learning-store entry by id and returns the store's Boolean result.
 */
package dev.localtype.keyboard

internal class UndoLanguageStore(private val store: PersonalLearningStore) : (Long) -> Boolean {
    override fun invoke(entryId: Long) = store.undo(entryId)
}
