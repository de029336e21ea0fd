package dev.localtype.keyboard

import dev.localtype.modelkit.Sampling

/**
 * The keyboard's Gemma asks as ready-to-run (prompt, sampling, budget)
 * triples, plus the reply readers.
 */
object KeyboardGemma {
    class Ask(
        val prompt: String,
        val sampling: Sampling,
        /** Token budget for the reply. */
        val maxTokens: Int,
    )

    /**
     * Asks for `limit` phrases continuing [text]. With nothing to avoid the
     * sampling is narrow with a fixed seed; otherwise it samples widely with a
     * fresh seed so repeated asks differ.
     */
    fun predict(text: String, limit: Int, avoid: List<String>): Ask {
        val prompt = predictionPrompt(text, limit, avoid)
        val sampling = if (avoid.isEmpty()) {
            // The fixed seed lets the same text give the same first suggestions.
            Sampling(topK = 8, topP = 0.8, temperature = 0.15, seed = 4)
        } else {
            Sampling(topK = 40, topP = 0.95, temperature = 0.9, seed = freshSeed())
        }
        /**
         * About six tokens per phrase, including avoided ones that may be filtered out, plus 8;
         * e.g. limit 3 with two avoided gives 5*6+8 = 38.
         */
        return Ask(prompt, sampling, maxTokens = (limit + avoid.size) * 6 + 8)
    }

    /**
     * Up to `limit` phrases from the reply, dropping those whose first word is
     * in [avoid]; empty when there is no reply.
     */
    fun readPrediction(reply: String?, limit: Int, avoid: List<String>): List<String> {
        // Parses limit + avoid.size candidates so that up to limit can remain after the avoided
        // ones are dropped.
        val phrases = reply?.let { parsePhraseCandidates(it, limit = limit + avoid.size) }
            ?.filterNot { it.substringBefore(' ') in avoid }
            ?.take(limit)
        return phrases ?: emptyList()
    }

    /** Budget grows with the text, capped at 512 tokens. */
    fun proofread(text: String): Ask = Ask(
        prompt = proofreadPrompt(text),
        sampling = Sampling.EXACT,
        maxTokens = (text.length / 2 + 48).coerceAtMost(512),
    )

    /** Null when there is no reply. */
    fun readProofread(text: String, reply: String?): String? =
        reply?.let { cleanProofread(text, it) }

    /** A chat turn with a 256-token budget. */
    fun chat(prompt: String): Ask =
        Ask(prompt, Sampling(topK = ModelChat.TOP_K, topP = 0.95, temperature = ModelChat.TEMPERATURE.toDouble(), seed = freshSeed()), maxTokens = ModelChat.MAX_OUTPUT_TOKENS)

    /** A fresh draw per ask. */
    private fun freshSeed(): Int = (System.nanoTime() % Int.MAX_VALUE).toInt()
}
