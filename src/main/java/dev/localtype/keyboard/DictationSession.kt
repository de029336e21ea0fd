/*
 * Tracks one dictation session as a small state machine: start opens it, partial updates a
 * preview, and result yields text to insert or ends the session. error or stop close it. Each call
 * returns a Step telling the caller what to do, and calls after the session has closed return
 * Ignore.
 */
package dev.localtype.keyboard

/**
 * The decision logic of one dictation session, kept free of android.speech: whether a
 * session is in progress, the partial text of the utterance being heard, and how many
 * utterances were inserted.
 */
class DictationSession {

    var listening: Boolean = false
        private set

    /** The latest partial transcript: shown as a preview, not inserted. */
    var partial: String = ""
        private set

    /** Finalised utterances this session has put in the field. */
    var inserted: Int = 0
        private set

    /** Begins a session; returns false when one is already running. */
    fun start(): Boolean {
        if (listening) return false
        listening = true
        partial = ""
        inserted = 0
        return true
    }

    /** The recogniser heard something before it was sure: show it, save nothing. */
    fun partial(text: String) {
        // Partials that arrive while no session is running are dropped.
        if (listening) partial = text.trim()
    }

    /**
     * One utterance is finished. A non-blank result is inserted and the session goes on;
     * a blank one ends the session as silence. The partial is cleared either way.
     */
    fun result(text: String): Step {
        if (!listening) return Step.Ignore
        partial = ""
        val committed = text.trim()
        // A result that is only whitespace counts as silence and ends the session with code 0.
        if (committed.isEmpty()) return finish(End.SILENCE)
        // listening stays true, so further utterances can follow in the same session.
        inserted++
        return Step.Insert(committed)
    }

    /** The session failed: the partial is dropped and the code decides the reason. */
    fun error(code: Int): Step {
        if (!listening) return Step.Ignore
        return finish(reason(code), code)
    }

    /** The user stopped it; returns the unfinished partial. */
    fun stop(): String = partial.also {
        listening = false
        partial = ""
    }

    /**
     * code defaults to 0 for endings that don't come from a recogniser error.
     */
    private fun finish(reason: End, code: Int = 0): Step {
        listening = false
        partial = ""
        return Step.Stop(reason, code)
    }

    sealed interface Step {
        /** Finalised text to insert. */
        data class Insert(val text: String) : Step
        data class Stop(val reason: End, val code: Int = 0) : Step
        data object Ignore : Step
    }

    /** Why the session ended. */
    enum class End { SILENCE, PERMISSION, LANGUAGE, BUSY, FAILED }

    companion object {
        // The values of SpeechRecognizer.ERROR_*.
        const val ERROR_SPEECH_TIMEOUT = 6
        const val ERROR_NO_MATCH = 7
        const val ERROR_RECOGNIZER_BUSY = 8
        const val ERROR_INSUFFICIENT_PERMISSIONS = 9
        const val ERROR_LANGUAGE_NOT_SUPPORTED = 12
        const val ERROR_LANGUAGE_UNAVAILABLE = 13

        /**
         * Codes not listed fall back to FAILED; for example 13 gives LANGUAGE and 8 gives BUSY.
         */
        fun reason(code: Int) = when (code) {
            // Both mean the user was quiet.
            ERROR_SPEECH_TIMEOUT, ERROR_NO_MATCH -> End.SILENCE
            ERROR_RECOGNIZER_BUSY -> End.BUSY
            ERROR_INSUFFICIENT_PERMISSIONS -> End.PERMISSION
            ERROR_LANGUAGE_NOT_SUPPORTED, ERROR_LANGUAGE_UNAVAILABLE -> End.LANGUAGE
            else -> End.FAILED
        }
    }
}
