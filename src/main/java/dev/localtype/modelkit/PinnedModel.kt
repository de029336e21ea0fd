package dev.localtype.modelkit

/** A downloadable model file, pinned by its exact size and SHA-256. */
data class PinnedModel(
    val displayName: String,
    val fileName: String,
    val bytes: Long,
    val sha256: String,
    val url: String,
)
