package dev.localtype.modelkit

/**
 * Binder protocol shared by the model service and its clients.
 *
 * Requests carry the caller's own [Messenger]; responses are delivered through it.
 */
object ModelProtocol {
    const val SERVICE_CLASS = "dev.localtype.modelkit.SharedModelService"

    /**
     * These values travel in Message.what; service and clients must agree on them.
     */
    const val MSG_STATUS = 1
    const val MSG_PREDICT = 2
    const val MSG_RELOAD = 3
    const val MSG_PROOFREAD = 4
    const val MSG_GENERATE = 5

    const val KEY_LOAD = "load"
    const val KEY_STATUS = "status"
    const val KEY_RESULT = "result"
    const val KEY_WORDS = "words"
    const val KEY_PEEK = "peek"
    const val KEY_TEXT = "text"
    const val KEY_AVOID = "avoid"
    const val KEY_LOADS = "loads"
    const val KEY_REFUSED = "refused"
    const val KEY_MAX_TOKENS = "maxTokens"
    const val KEY_LIMIT = "limit"
    const val KEY_SEED = "seed"
    const val KEY_TOP_K = "topK"
    const val KEY_TOP_P = "topP"
    const val KEY_TEMPERATURE = "temperature"
    /**
     * True when the host dropped the request or it needed a ready engine that was not ready; that
     * reply carries no other host keys.
     */
    const val KEY_BUSY = "busy"
    // How long this caller will still wait for a reply. The host drops work whose deadline has
    // passed, so a call that already timed out never starts later.
    const val KEY_WAIT_MS = "waitMs"
}
