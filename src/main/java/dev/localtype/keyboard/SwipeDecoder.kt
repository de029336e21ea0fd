package dev.localtype.keyboard

import kotlin.math.max

/**
 * Decodes a swipe against the `GestureIndex`'s key sequences, organised as a prefix tree. Each frame of
 * the model's output holds log-probabilities over a blank (column 0) and the letters (columns 1..).
 * Per prefix node two scores are tracked: paths whose last frame emitted the node's letter, and paths
 * whose last frame was a blank after it. A letter may repeat across frames without spelling a double.
 *
 * A word's score is its group's best final score plus the weighted frequency prior (and optional context
 * score). The top K candidates come out of a small descending insertion list.
 */
class SwipeDecoder(
    private val model: SwipeModel,
    private val index: GestureIndex,
    /** Weight of each word's stored frequency score in the candidate score. */
    private val frequencyWeight: Float = 0.1f,
) {
    // Decode scratch — resampled path, reused across decodes.
    private val x: FloatArray = FloatArray(model.points)
    private val y: FloatArray = FloatArray(model.points)
    private val tau: FloatArray = FloatArray(model.points)

    // Prefix trie flattened to arrays; node 0 is the root, append order guarantees parent < node.
    // letters[n] is the model column of the node's letter (key + 1; column 0 is the blank).
    val nodes: Int
    private val parents: IntArray
    private val letters: IntArray
    // index.groups[i] ends at nodeOfGroup[i].
    private val nodeOfGroup: IntArray

    init {
        val parentList = arrayListOf(0)
        val letterList = arrayListOf(0)
        // Keyed by the spelled prefix, so groups sharing leading keys share nodes; the empty
        // prefix is the root.
        val children = HashMap<String, Int>().also { it[""] = 0 }
        nodeOfGroup = IntArray(index.groups.size) { g ->
            val keys = index.groups[g].keys
            var node = 0
            val spine = StringBuilder()
            for (k in keys.indices) {
                val c = keys[k].toInt()
                spine.append('a' + c)
                // A new node is appended only after its parent exists, which keeps parent < node.
                node = children.getOrPut(spine.toString()) {
                    parentList.add(node); letterList.add(c + 1)
                    return@getOrPut parentList.size - 1
                }
            }
            // A group with no keys ends at the root.
            node
        }
        parents = parentList.toIntArray(); letters = letterList.toIntArray()
        nodes = parents.size
    }

    /**
     * Candidates for one swipe, best first. [context] optionally adds a per-word log score on top of the
     * frequency prior; `null` leaves the scores unchanged.
     */
    fun decode(
        xs: FloatArray, ys: FloatArray, ts: FloatArray, aspect: Float,
        limit: Int = 3, context: ((String) -> Float)? = null,
    ): List<GestureDecoder.Candidate> {
        // The limit check also keeps top.last() from running on an empty list when limit is 0.
        if (xs.isEmpty() || limit <= 0 || index.groups.isEmpty()) return emptyList()
        // Writes into the shared x, y and tau buffers, so one decoder must not decode two swipes
        // at once.
        SwipeModel.resample(xs, ys, ts, aspect, model.points, x, y, tau)
        val log = model.logProbabilities(x, y, tau, aspect)
        val points = log.size
        val nodeCount = nodes

        // Best score of paths ending at each node on its letter, or on a blank after it.
        var letter = FloatArray(nodeCount) { NEVER }
        var blank = FloatArray(nodeCount) { NEVER }
        // Every entry, root included, is overwritten each frame, so no initial fill is needed.
        var nextLetter = FloatArray(nodeCount)
        var nextBlank = FloatArray(nodeCount)
        // On the first frame only depth-one nodes can hold a letter; deeper nodes start at NEVER.
        for (n in 1 until nodeCount) if (parents[n] == 0) letter[n] = log[0][letters[n]]
        blank[0] = log[0][0]     // the root has no letter, it is only held by blanks

        // Each frame reads only the previous frame's arrays, so the order nodes are visited in
        // doesn't matter.
        for (t in 1 until points) {
            val row = log[t]
            val blankScore = row[0]
            nextLetter[0] = NEVER
            nextBlank[0] = blank[0] + blankScore
            for (n in 1 until nodeCount) {
                val parent = parents[n]
                val stay = letter[n]
                // repeat the same letter, or step in from the parent after its letter or a blank
                nextLetter[n] = max(stay, max(letter[parent], blank[parent])) + row[letters[n]]
                nextBlank[n] = max(stay, blank[n]) + blankScore
            }
            // After the last swap, letter and blank hold the final frame's scores.
            var swap = letter; letter = nextLetter; nextLetter = swap
            swap = blank; blank = nextBlank; nextBlank = swap
        }

        // Room for limit + 1, since the list runs one over before the tail is trimmed.
        val top = ArrayList<GestureDecoder.Candidate>(limit + 1)
        for (g in index.groups.indices) {
            val node = nodeOfGroup[g]
            val score = max(letter[node], blank[node])
            // A score still built on NEVER stays near -1e9 plus log-probs, well below the -5e8
            // cut.
            if (score <= NEVER / 2) continue   // node unreachable for this path
            val groupTerms = index.groups[g]
            for (k in groupTerms.words.indices) {
                val word = groupTerms.words[k]
                // With weight 0.1, a path score of -12 and a stored score of 20, the total is 2 -
                // 12 = -10.
                val total = frequencyWeight * groupTerms.scores[k] + score + (context?.invoke(word) ?: 0f)
                if (top.size == limit && total <= top.last().score) continue  // strict only: ties keep the earlier word
                // Walks back past strictly lower scores only; with scores [-3, -5], a total of -4
                // goes in at 1, and a total of -5 goes in after the existing -5.
                var i = top.size; while (i > 0 && top[i - 1].score < total) i--
                top.add(i, GestureDecoder.Candidate(word, total))
                // The list is never more than one over, so removing index limit restores the
                // bound.
                if (top.size > limit) top.removeAt(limit)
            }
        }
        return top
    }

    private companion object {
        // Large-magnitude float, not -inf — log-probs added to it never produce NaN.
        const val NEVER = -1e9f
    }
}
