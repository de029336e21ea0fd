package dev.localtype.keyboard

data class PersonalFollower(
    val word: String,
    val observations: Int,
    val explicitObservations: Int,
    val lastObserved: Long,
    val contextLength: Int,
) {
    /**
     * observations=1, explicitObservations=0, contextLength=1 does not qualify; zero observations
     * never qualifies.
     */
    companion object {
        // One explicit keep, two observations, or evidence
        // with a two-word context is enough to qualify.
        fun qualifies(
            observations: Int,
            explicitObservations: Int,
            contextLength: Int,
        ): Boolean =
            observations > 0 &&
                (explicitObservations > 0 ||
                    observations >= 2 ||
                    contextLength >= 2)
    }
}
