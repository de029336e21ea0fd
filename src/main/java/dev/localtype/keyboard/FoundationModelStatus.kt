package dev.localtype.keyboard

/**
 * Why a foundation model can (or cannot) serve completions right now.
 */
enum class FoundationModelStatus {
    /** Ready to generate. */
    READY,

    /** The system model is present but not downloaded yet. */
    SYSTEM_MODEL_DOWNLOADABLE,

    /** The downloaded Gemma model file is missing. */
    MODEL_FILE_MISSING,

    /** A model load is in progress. */
    INITIALIZING,

    /** Transient failure; re-check it. */
    UNAVAILABLE,

    /** Unsupported on this device. */
    NOT_SUPPORTED,
}
