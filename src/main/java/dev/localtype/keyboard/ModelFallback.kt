/*
 * Holds the state that decides between the Nano and Gemma models: a Gemma status, whether requests
 * come from the keyboard's own app, and a count of Nano refusals that only record raises. request
 * polls a status supplier while it reports INITIALIZING, asks once it is READY, and turns a
 * missing answer into a Failure through the companion's failure mapping. A retry depends on ask
 * leading to record(Reply.Refused) on this same instance, because request detects a refusal by
 * comparing the count before and after ask. The companion keyboard instance is the one shared
 * across callers.
 */
package dev.localtype.keyboard

/**
 * Counts Nano refusals, waits for a loading model before asking it, and turns
 * a model status into the failure to report when nothing came back.
 */
class ModelFallback {
    /**
     * Read by failure() and by request's loading announcement; while null, neither
     * GEMMA_STILL_LOADING nor GEMMA_FAILED can be chosen.
     */
    @Volatile var gemmaStatus: FoundationModelStatus? = null

    /**
     * Only record changes it, and only upward, so after the first refusal asksNano stays false
     * unless servingOwnApp is set.
     */
    @Volatile private var refusedCount = 0

    /** Whether requests currently come from the keyboard's own app. */
    @Volatile var servingOwnApp = false

    val refusals: Int get() = refusedCount
    val refusedSeen: Boolean get() = refusedCount > 0

    /** Nano is asked while serving the own app, or as long as it has never refused. */
    fun asksNano(): Boolean = servingOwnApp || refusedCount == 0

    enum class Failure {
        STILL_LOADING,
        GEMMA_STILL_LOADING,
        NO_ANSWER,
        GEMMA_NO_ANSWER,
        GEMMA_FAILED,
        NANO_REFUSED_NO_GEMMA,
        SET_UP,
    }

    /** The note a recorded reply calls for; NONE when there is nothing to say. */
    enum class Note { NONE, FIRST_REFUSAL, ANSWERED_IN_OTHER_APP }

    /** Counts refusals and tells which note, if any, the reply calls for. */
    @Synchronized
    fun record(reply: Reply<*>): Note = when (reply) {
        Reply.Refused -> {
            refusedCount += 1
            // Only the first refusal gets a note: counts of 2 or more give NONE.
            if (refusedCount == 1) Note.FIRST_REFUSAL else Note.NONE
        }
        is Reply.Answered -> if (!servingOwnApp) Note.ANSWERED_IN_OTHER_APP else Note.NONE
        Reply.Failed -> Note.NONE
    }

    /** The failure to report for [status], given the current Gemma status. */
    fun failure(status: FoundationModelStatus): Failure =
        failure(status, gemmaStatus, !asksNano())

    sealed interface Reply<out T : Any> {
        data class Answered<T : Any>(val value: T) : Reply<T>
        data object Refused : Reply<Nothing>
        data object Failed : Reply<Nothing>
    }

    /**
     * As request builds it, exactly one of answer and failure is non-null.
     */
    data class Outcome<T>(val answer: T?, val failure: Failure?)

    /**
     * Waits up to [loadWaitMs] while the model reports INITIALIZING, then asks.
     * A missing answer is asked again only when a refusal was recorded during
     * the attempt, and at most [MAX_TRIES] times in all.
     */
    suspend fun <T : Any> request(
        status: suspend () -> FoundationModelStatus,
        ask: suspend () -> T?,
        loadWaitMs: Long,
        clock: () -> Long,
        pause: suspend (Long) -> Unit,
        onLoading: (Boolean) -> Unit = {},
        onLoaded: () -> Unit = {},
    ): Outcome<T> {
        var tries = 0
        while (true) {
            var availability = status()
            // The deadline is set again on each pass of the outer loop, so a retry gets a fresh
            // wait; with loadWaitMs 3000 and POLL_MS 1000, about three polls happen before giving
            // up.
            val deadline = clock() + loadWaitMs
            // Loading is announced once per wait, not on every poll.
            var announced = false
            while (availability == FoundationModelStatus.INITIALIZING && clock() < deadline) {
                if (!announced) {
                    // The flag tells the listener whether Gemma itself is the model still loading.
                    onLoading(gemmaStatus == FoundationModelStatus.INITIALIZING)
                    announced = true
                }
                pause(POLL_MS)
                availability = status()
            }
            // Any status other than READY ends without asking, including INITIALIZING left when
            // the deadline passed, which maps to STILL_LOADING or GEMMA_STILL_LOADING.
            if (availability != FoundationModelStatus.READY) return Outcome(
                answer = null,
                failure = failure(availability),
            )
            if (announced) onLoaded()

            val before = refusals
            val answer = ask()
            if (answer != null) return Outcome(answer, null)
            tries += 1
            // With MAX_TRIES 2, a null answer plus a refusal gives tries 1 and a second attempt,
            // and a second null answer gives tries 2 and stops; a null answer without a refusal
            // stops after one attempt.
            if (!retries(refusals != before, tries)) return Outcome(null, failure(availability))
        }
    }

    companion object {
        const val MAX_TRIES = 2
        const val POLL_MS = 1_000L
        val keyboard = ModelFallback()

        /** The better of both statuses: READY, then INITIALIZING, downloadable, file missing. */
        fun combine(
            nano: FoundationModelStatus?,
            gemma: FoundationModelStatus,
        ): FoundationModelStatus =
            listOfNotNull(nano, gemma).let { set ->
                when {
                    set.contains(FoundationModelStatus.READY) -> FoundationModelStatus.READY
                    set.contains(FoundationModelStatus.INITIALIZING)
                        -> FoundationModelStatus.INITIALIZING
                    set.contains(FoundationModelStatus.SYSTEM_MODEL_DOWNLOADABLE)
                        -> FoundationModelStatus.SYSTEM_MODEL_DOWNLOADABLE
                    set.contains(FoundationModelStatus.MODEL_FILE_MISSING)
                        -> FoundationModelStatus.MODEL_FILE_MISSING
                    else -> FoundationModelStatus.UNAVAILABLE
                }
            }

        /** Asks again only after a refusal, and fewer than [MAX_TRIES] times. */
        fun retries(refusedDuring: Boolean, tries: Int): Boolean =
            refusedDuring && tries < MAX_TRIES

        /** Gemma is asked after any reply that is not an answer. */
        fun asksGemmaAfter(reply: Reply<*>): Boolean = reply !is Reply.Answered

        /** Maps the model status, the Gemma status and a local refusal to a failure. */
        fun failure(
            status: FoundationModelStatus,
            gemma: FoundationModelStatus?,
            nanoRefusedHere: Boolean,
        ): Failure = when {
            // Order matters: status is checked before gemma, so a READY or INITIALIZING status
            // never yields GEMMA_FAILED even when gemma is UNAVAILABLE.
            status == FoundationModelStatus.INITIALIZING ->
                if (gemma == FoundationModelStatus.INITIALIZING) {
                    Failure.GEMMA_STILL_LOADING
                } else {
                    Failure.STILL_LOADING
                }
            status == FoundationModelStatus.READY -> if (nanoRefusedHere) {
                Failure.GEMMA_NO_ANSWER
            } else {
                Failure.NO_ANSWER
            }
            gemma == FoundationModelStatus.UNAVAILABLE -> Failure.GEMMA_FAILED
            // Reached only when status is neither INITIALIZING nor READY and gemma is not
            // UNAVAILABLE.
            nanoRefusedHere -> Failure.NANO_REFUSED_NO_GEMMA
            else -> Failure.SET_UP
        }
    }
}
