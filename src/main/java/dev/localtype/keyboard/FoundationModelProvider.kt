package dev.localtype.keyboard

/**
 * The single seam between the keyboard and whatever runs the local
 * foundation model.
 *
 * Every provider runs in-process: Gemini Nano via AICore where the
 * device ships it, and the Gemma model via LiteRT-LM. A provider that
 * cannot run on the current device reports so from [status]; callers
 * must check before use. Predictions come from [predict], not from
 * `generate()`.
 */
interface FoundationModelProvider : AutoCloseable {

    /** A short label naming the provider. */
    val label: String

    /** Current readiness. */
    suspend fun status(): FoundationModelStatus

    /**
     * Runs a single-turn [prompt] to completion, or returns null when
     * the model is unavailable, the work is cancelled, or it fails.
     * Providers that cannot run a plain completion inherit the null
     * default, so callers always fall back gracefully.
     */
    suspend fun generate(prompt: String): String? = null

    /**
     * Runs [prompt] through [generate] and passes the reply through
     * [accept]. Returns the accepted text, or null when generation
     * produced nothing.
     */
    suspend fun generate(
        prompt: String,
        accept: (String) -> String?
    ): String? = generate(prompt)?.let(accept)

    /**
     * Rewrites [text] into clearer, better prose — the keyboard's
     * Proofread. Returns null when the model is unavailable or cannot
     * produce a rewrite; the editor then leaves the text untouched.
     * Providers without a rewrite surface inherit the null default.
     */
    suspend fun proofread(text: String): String? = null

    /**
     * Produces up to [limit] editor Predictions for the current
     * [context] (text before the cursor). Returning an empty list is a
     * normal outcome — the Prediction bar stays blank. [avoid] lists
     * candidates the caller already has so the model adds to them
     * rather than repeating them. Implementations must never throw:
     * model trouble (unavailable, offline, blocked, malformed output)
     * yields an empty list so local dictionary Predictions remain
     * fully usable.
     */
    suspend fun predict(
        context: String,
        limit: Int = 3,
        avoid: List<String> = emptyList()
    ): List<String>

    /** Asks the provider to keep its model loaded; the default ignores it. */
    fun setKeepLoaded(keep: Boolean) {}

    /**
     * Releases retained native inference state. Providers with nothing
     * to close inherit the no-op default.
     */
    override fun close() {}
}
