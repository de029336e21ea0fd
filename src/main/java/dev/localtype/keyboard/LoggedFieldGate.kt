package dev.localtype.keyboard

/**
 * Publication gate for fields that want logging: a field stays pending until
 * both the dictionary and the learned words report ready.
 */
class LoggedFieldGate {
    /** True while the most recent field is waiting for its loads. */
    var pending: Boolean = false
        private set

    private var pendingRestart: Boolean = false

    /**
     * A field just started. It becomes pending when it wants logging but the
     * loads are not both ready; [restart] is remembered for [published].
     * Returns true when it wants logging and both loads are already ready.
     */
    fun start(
        wantsLog: Boolean,
        dictionaryReady: Boolean,
        restart: Boolean,
        learnedReady: Boolean = true,
    ): Boolean {
        val ready = dictionaryReady && learnedReady
        // Each start overwrites the previous field's state.
        pending = wantsLog && !ready
        pendingRestart = restart
        return wantsLog && ready
    }

    /** The current field ended; nothing is waiting any more. */
    fun finish() {
        pending = false
    }

    /**
     * Both loads reported for the current field. Returns the remembered restart
     * flag when the field was pending, or null when nothing was waiting.
     */
    fun published(dictionaryReady: Boolean = true, learnedReady: Boolean = true): Boolean? {
        // The field stays pending until a report has both loads ready.
        if (!pending || !dictionaryReady || !learnedReady) return null
        // Clearing here makes the restart flag come out once; later reports return null.
        pending = false
        return pendingRestart
    }
}
