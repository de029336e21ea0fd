/*
 * Keeps an in-memory learned-pair state and passes each mutation to the write callback, also
 * queuing mutations made before a loaded state exists. Until publish runs, entries() reads from an
 * initially empty state that holds only those early mutations. Publish replays the queue onto the
 * loaded state and onto a separate baseline, installs the loaded state and marks the buffer ready.
 * After that, mutations only update state and reach write.
 */
package dev.localtype.keyboard

/** Buffers learned-pair mutations until a loaded state is published. */
class LearnedPairBuffer(private val write: (Mutation) -> Unit) : AdaptiveNgramModel.LearningStore {
    var ready = false
        private set

    private var state = LearnedPairState(emptyList())
    private val pending = ArrayList<Mutation>()

    override fun entries(): List<Triple<String, String, Int>> = state.entries()

    override fun record(previous: String, next: String) {
        mutate(Mutation.Increment(previous, next))
    }

    fun remove(previous: String, next: String) {
        mutate(Mutation.Remove(previous, next))
    }

    override fun clear() {
        mutate(Mutation.Clear)
    }

    fun merge(entries: List<Triple<String, String, Int>>) {
        // toList copies the caller's list, so later changes to that list cannot alter the queued
        // Merge.
        mutate(Mutation.Merge(entries.toList()))
    }

    /**
     * Each mutation is applied at once so entries() reflects it, queued only while not ready so
     * publish can replay it, and always passed to write.
     */
    private fun mutate(mutation: Mutation) {
        apply(state, mutation)
        if (!ready) pending += mutation
        write(mutation)
    }

    /**
     * Both states are built from the same entries but are separate objects, which satisfies the
     * distinctness check below.
     */
    fun publish(loadedEntries: List<Triple<String, String, Int>>): List<Triple<String, String, Int>> =
        publish(LearnedPairState(loadedEntries), LearnedPairState(loadedEntries))

    fun publish(
        loaded: LearnedPairState,
        baseline: LearnedPairState,
    ): List<Triple<String, String, Int>> {
        check(!ready) { "learned pairs already published" }
        // With one shared object, every non-increment mutation would be applied to it twice during
        // the replay.
        require(loaded !== baseline) { "loaded state and baseline must be distinct" }
        pending.forEach { mutation ->
            apply(loaded, mutation)
            // Increments go to the loaded state only; every other mutation
            // also updates the baseline.
            if (mutation !is Mutation.Increment) apply(baseline, mutation)
        }
        state = loaded
        pending.clear()
        ready = true
        return baseline.entries()
    }

    private fun apply(target: LearnedPairState, mutation: Mutation) {
        when (mutation) {
            is Mutation.Increment -> target.record(mutation.previous, mutation.next)
            is Mutation.Remove -> target.remove(mutation.previous, mutation.next)
            Mutation.Clear -> target.clear()
            is Mutation.Merge -> target.merge(mutation.entries)
        }
    }

    sealed interface Mutation {
        data class Increment(val previous: String, val next: String) : Mutation
        data class Remove(val previous: String, val next: String) : Mutation
        data object Clear : Mutation
        data class Merge(val entries: List<Triple<String, String, Int>>) : Mutation
    }
}
