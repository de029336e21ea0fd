/*
 * Learns, for each key, the mean displacement between where the user touched and the key center,
 * and subtracts it from later touches. record checks a whole word before it changes anything, then
 * updates running means. entries/load and encode/decode give snapshot forms for persistence.
 * revision increases only when the stored means actually change, so callers can compare it to
 * detect updates.
 */
package dev.localtype.keyboard

/**
 * Per-letter touch offset model. For each key, accumulates the
 * (actual_touch - key_center) displacement as a running mean.
 */
class TouchOffsets(private val geometry: LetterGeometry = LetterGeometry.QWERTY) {
    private val keys = geometry.keys
    /**
     * These three arrays run parallel to keys, and a count of 0 means the key has no learned data.
     */
    private val counts = IntArray(keys.size)
    private val meanX = FloatArray(keys.size)
    private val meanY = FloatArray(keys.size)

    /** Incremented whenever the learned means change. */
    var revision: Long = 0
        private set

    fun count(letter: Char): Int = index(letter)?.let { counts[it] } ?: 0

    fun offset(letter: Char): Touch =
        index(letter)?.let { Touch(meanX[it], meanY[it]) } ?: Touch(0f, 0f)

    /** Apply the learned mean offset for [letter] to a raw touch. */
    fun correctedTouch(letter: Char, touch: Touch): Touch {
        val i = index(letter) ?: return touch
        // If the mean dx is 4 and the touch x is 100, the corrected x is 96.
        return if (counts[i] == 0) touch else Touch(touch.x - meanX[i], touch.y - meanY[i])
    }

    /** Record [touches] for [word] where letter i was typed at touches[i]. */
    fun record(word: String, touches: List<Touch?>?): Boolean {
        // In the first pass, a null touch, a non-finite value or a missing center on any known key
        // rejects the whole word, so no key gets a partial update. Characters that are not keys
        // are ignored.
        if (word.isEmpty() || touches == null || touches.size != word.length) return false
        var anyKey = false
        for (i in word.indices) {
            val key = index(word[i]) ?: continue
            val touch = touches[i] ?: return false
            if (!touch.x.isFinite() || !touch.y.isFinite()) return false
            val center = geometry.center(keys[key]) ?: return false
            if (!(touch.x - center.x).isFinite() || !(touch.y - center.y).isFinite()) return false
            anyKey = true
        }
        if (!anyKey) return false
        var changed = false
        for (i in word.indices) {
            val key = index(word[i]) ?: continue
            // Once a count reaches Int.MAX_VALUE, that key stops learning so that n cannot
            // overflow.
            if (counts[key] == Int.MAX_VALUE) continue
            val touch = touches[i]!!
            val center = geometry.center(keys[key])!!
            val n = counts[key] + 1
            // The running mean is computed in double as old + (d - old) / n. With an old mean of
            // 2, a new d of 6 and n = 2, this gives 2 + 4 / 2 = 4.
            meanX[key] = (meanX[key] + ((touch.x - center.x).toDouble() - meanX[key]) / n.toDouble()).toFloat()
            meanY[key] = (meanY[key] + ((touch.y - center.y).toDouble() - meanY[key]) / n.toDouble()).toFloat()
            counts[key] = n
            changed = true
        }
        if (changed) revision++
        return changed
    }

    /** Snapshot of (key, count, meanDx, meanDy) tuples for persistence. */
    data class Entry(val letter: Char, val count: Int, val dx: Float, val dy: Float)

    fun entries(): List<Entry> = buildList {
        for (i in counts.indices) {
            if (counts[i] > 0) add(Entry(keys[i], counts[i], meanX[i], meanY[i]))
        }
    }

    fun load(entries: Iterable<Entry>) {
        val loadedCounts = IntArray(keys.size)
        val loadedX = FloatArray(keys.size)
        val loadedY = FloatArray(keys.size)
        for (e in entries) {
            val i = index(e.letter) ?: continue
            // Entries with a non-positive count or a non-finite mean are dropped. For duplicate
            // letters, the last valid entry wins.
            if (e.count <= 0 || !e.dx.isFinite() || !e.dy.isFinite()) continue
            loadedCounts[i] = e.count; loadedX[i] = e.dx; loadedY[i] = e.dy
        }
        // Loading state identical to the current state leaves revision unchanged.
        if (counts.contentEquals(loadedCounts) && meanX.contentEquals(loadedX) && meanY.contentEquals(loadedY)) return
        loadedCounts.copyInto(counts); loadedX.copyInto(meanX); loadedY.copyInto(meanY)
        revision++
    }

    fun clear() {
        // Clearing a model that is already empty does not bump revision.
        if (counts.all { it == 0 }) return
        counts.fill(0); meanX.fill(0f); meanY.fill(0f)
        revision++
    }

    fun encode(): String = buildString {
        // Each line holds four tab-separated fields and ends with a newline, which is the format
        // decode reads back.
        entries().forEach { append("${it.letter}\t${it.count}\t${it.dx}\t${it.dy}\n") }
    }

    private fun index(letter: Char): Int? {
        // Uppercase letters map to their lowercase key only when the case mapping round-trips.
        val canonical = if (letter.isUpperCase()) {
            letter.lowercaseChar().takeIf { it.uppercaseChar() == letter } ?: return null
        } else {
            letter
        }
        // binarySearch needs keys sorted in ascending order, and a negative result means the
        // character is not a key.
        val i = keys.binarySearch(canonical)
        return i.takeIf { it >= 0 }
    }

    companion object {
        fun decode(text: String): List<Entry> = text.lineSequence().mapNotNull {
            val p = it.split('\t')
            // Lines without exactly four fields, a one-character letter and numbers that parse are
            // skipped, including the empty line after the final newline. Range checks happen later
            // in load.
            if (p.size != 4 || p[0].length != 1) return@mapNotNull null
            val count = p[1].toIntOrNull() ?: return@mapNotNull null
            val dx = p[2].toFloatOrNull() ?: return@mapNotNull null
            val dy = p[3].toFloatOrNull() ?: return@mapNotNull null
            Entry(p[0][0], count, dx, dy)
        }.toList()
    }
}
