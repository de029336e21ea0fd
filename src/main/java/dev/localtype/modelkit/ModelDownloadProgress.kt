package dev.localtype.modelkit

/** Where the pinned model's download stands. [message] explains a failure, when known. */
data class ModelDownloadProgress(
    val state: State,
    val bytes: Long = 0L,
    val totalBytes: Long = 0L,
    val message: String? = null,
) {
    enum class State { IDLE, DOWNLOADING, WAITING_FOR_NETWORK, VERIFYING, FAILED }

    val isActive: Boolean
        get() = state == State.DOWNLOADING || state == State.WAITING_FOR_NETWORK || state == State.VERIFYING
}
