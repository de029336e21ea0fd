package dev.localtype.modelkit

/**
 * The model host's readiness. The names are a subset of the keyboard's FoundationModelStatus, so a
 * status crosses the process boundary by name.
 */
enum class GemmaStatus {
    /** An engine is loaded for the active model file. */
    READY,

    /** No model file to load. */
    MODEL_FILE_MISSING,

    /** A model file is there and its engine is not loaded yet. */
    INITIALIZING,

    /** No backend could load the active model file. */
    UNAVAILABLE,
}
