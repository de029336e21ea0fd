/*
 * Bundles the four decoding settings into one value, with a greedy fixed-seed preset.
 */
package dev.localtype.modelkit

data class Sampling(val topK: Int, val topP: Double, val temperature: Double, val seed: Int) {
    companion object {
        /** Greedy, reproducible decoding. */
        val EXACT = Sampling(topK = 1, topP = 1.0, temperature = 0.0, seed = 1)
    }
}
