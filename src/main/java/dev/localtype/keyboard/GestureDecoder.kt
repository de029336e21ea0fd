package dev.localtype.keyboard

import java.io.IOException
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Template-matching shape decoder.
 *
 * Candidates are shrunk by two independent filters before any shape arithmetic runs. Both cheap,
 * both conservative:
 *
 *  - **first letter + last letter**: a word's first and last letters have to sit near where the
 *    stroke started and ended.
 *  - **length**: the template's path length has to be close to the stroke's. Generous tolerance.
 */
class GestureDecoder(
    private val index: GestureIndex,
    private val settings: Settings = Settings(),
) {
    data class Settings(
        val points: Int = 32,
        val locationSigma: Float = 0.50f,
        val shapeSigma: Float = 0.15f,
        /** Weight of a word's score from the index, added to the shape score. */
        val frequencyWeight: Float = 0.035f,
        /** Key-units around the finger's start and land that a word's first and last letters may sit within. */
        val endRadius: Float = 1.5f,
        /** Endpoint candidates are the nearest few keys inside [endRadius], not every key inside it. */
        val endKeys: Int = 4,
        val lengthSlack: Float = 1.20f,
        val lengthRatio: Float = 0.45f,
        /**
         * Below this size in key-units the shape term is skipped and location alone decides — a tap.
         */
        val minShapeSize: Float = 0.75f,
    )

    data class Candidate(val word: String, val score: Float)

    /** Everything one reading did, so the decoder can be held to what it costs and not just what it finds. */
    class Reading(
        val candidates: List<Candidate>,
        /** Groups that survived both filters and actually ran the shape arithmetic. */
        val scored: Int,
        /** Whether the probed group survived both filters and so was actually scored. */
        val probed: Boolean,
    )

    /** Longest key sequence a candidate may have. */
    private companion object {
        const val MAX_KEYS = 40
    }

    /**
     * These buffers are reused by every call, so one decoder runs one decode at a time.
     */
    private val n = settings.points
    private val gxRaw = FloatArray(n)
    private val gyRaw = FloatArray(n)
    private val gx = FloatArray(n)
    private val gy = FloatArray(n)
    private val tx = FloatArray(n)
    private val ty = FloatArray(n)
    // Per letter. kx is NaN for absent letters, which the endpoint search skips.
    private val kx = FloatArray(GestureLayout.LETTERS)
    private val ky = FloatArray(GestureLayout.LETTERS)
    // Per candidate. Sized by MAX_KEYS, not by 26.
    private val px = FloatArray(MAX_KEYS)
    private val py = FloatArray(MAX_KEYS)

    /**
     * @param xs the stroke's x coordinates; the first [count] are used.
     * @param ys the stroke's y coordinates in rows; the first [count] are used.
     * @param aspect this layout's row height relative to key width, so vertical distance is in the
     *        same units as horizontal.
     * @param limit the most candidates returned.
     * @param context an extra score added to each word.
     * @param probe a word whose group is reported in [Reading.probed] if it was scored.
     */
    @Throws(IOException::class)
    fun decode(
        xs: FloatArray, ys: FloatArray, count: Int,
        aspect: Float,
        limit: Int = 3,
        context: ((String) -> Float)? = null,
        probe: String? = null,
    ): Reading {
        if (count <= 0 || limit <= 0) return Reading(emptyList(), 0, false)
        val layout = index.layout
        for (i in 0 until GestureLayout.LETTERS) {
            kx[i] = layout.x[i]
            ky[i] = layout.row[i] * aspect
        }

        // Decode in a space where one unit is one key in each direction, so a point is a point.
        val scaledYs = FloatArray(count)
        for (i in 0 until count) scaledYs[i] = ys[i] * aspect
        // gxRaw and gyRaw stay in key units for the endpoint search and the location term. gx and
        // gy are a copy that normalize rescales.
        val pathLength = resample(xs, scaledYs, count, gxRaw, gyRaw)

        // A word's first and last letters have to sit near where the stroke started and ended.
        val downKeys = keysNear(gxRaw[0], gyRaw[0])
        // The last resampled point lands exactly on the stroke's end, because resample targets the
        // full total there.
        val upKeys = keysNear(gxRaw[n - 1], gyRaw[n - 1])

        System.arraycopy(gxRaw, 0, gx, 0, this.n)
        System.arraycopy(gyRaw, 0, gy, 0, this.n)
        // -1 never equals a group index, so without a probe, probed stays false.
        val probeGroup = if (probe != null) index.groupOf(probe) else -1
        // The list holds one extra entry between the insert and the trim below.
        val top = ArrayList<Candidate>(limit + 1)
        val gSize = normalize(gx, gy)
        var scored = 0
        var probed = false

        for (kDown in downKeys) for (kUp in upKeys) {
            for (g in index.bucket(kDown, kUp)) {
                val group = index.groups[g]
                val keys = group.keys
                // Longer sequences would overrun px and py, so they are skipped rather than
                // scored.
                if (keys.size > MAX_KEYS) continue
                var idealLength = 0f
                for (i in keys.indices) {
                    px[i] = kx[keys[i].toInt()]
                    py[i] = ky[keys[i].toInt()]
                    if (i > 0) idealLength += dist(px[i - 1], py[i - 1], px[i], py[i])
                }
                // For example, ideal 4 against stroke 6 differs by 2, within 1.2 + 0.45 * 6 = 3.9,
                // and is kept. Ideal 2 against stroke 8 differs by 6, beyond 4.8, and is skipped.
                if (abs(idealLength - pathLength) >
                    settings.lengthSlack + settings.lengthRatio * maxOf(idealLength, pathLength)
                ) continue
                scored++
                if (g == probeGroup) probed = true

                resample(px, py, keys.size, tx, ty)
                var location = 0f
                // This is the mean point-to-point distance in key units. With locationSigma 0.5,
                // an average miss of half a key adds 1 to score.
                for (i in 0 until this.n) location += dist(gxRaw[i], gyRaw[i], tx[i], ty[i])
                location /= this.n
                var score = sq(location / settings.locationSigma)

                // The shape term only counts when both the stroke and the template are big
                // enough to have a shape.
                val tSize = normalize(tx, ty)
                // gSize and tSize are extents measured before scaling. A tap is tiny, and its
                // normalized shape would be noise.
                if (gSize >= settings.minShapeSize && tSize >= settings.minShapeSize) {
                    var shape = 0f
                    for (i in 0 until this.n) shape += dist(gx[i], gy[i], tx[i], ty[i])
                    score += sq((shape / this.n) / settings.shapeSigma)
                }

                // Lower score is a better match, so base is highest at a perfect fit and
                // candidates are ranked high to low.
                val base = -0.5f * score
                for (i in 0 until group.words.size) {
                    val w = group.words[i]
                    val s = settings.frequencyWeight * group.scores[i] + base + (context?.invoke(w) ?: 0f)
                    // When the list is full, a word that does not beat the current worst is
                    // skipped. On a tie, the earlier word stays.
                    if (top.size == limit && s <= top.last().score) continue
                    var p = top.size
                    // Strict < places a new word after equal scores, so ties keep their arrival
                    // order.
                    while (p > 0 && top[p - 1].score < s) p--
                    top.add(p, Candidate(w, s))
                    if (top.size > limit) top.removeAt(limit)
                }
            }
        }
        return Reading(top, scored, probed)
    }

    /** Translate to the centroid and scale to unit size, so position and aspect stop mattering. */
    private fun normalize(x: FloatArray, y: FloatArray): Float {
        var cx = 0f; var cy = 0f; var minX = x[0]; var minY = y[0]
        var maxX = x[0]; var maxY = y[0]
        for (i in 0 until n) {
            val a = x[i]; if (a < minX) minX = a; if (a > maxX) maxX = a
            val b = y[i]; if (b < minY) minY = b; if (b > maxY) maxY = b
            cx += a; cy += b
        }
        // One scale for both axes keeps the proportions of a shape, so a tall stroke is not
        // stretched to look square.
        val extent = maxOf(maxX - minX, maxY - minY)
        // A genuine stroke is key-units wide. Below a thousandth it is a tap's noise, and
        // dividing by it would turn microscopic wobble into huge coordinates that then look like
        // they matter.
        val scale = if (extent > 1e-3f) 1f / extent else 0f
        cx /= n; cy /= n
        for (i in 0 until n) { x[i] = (x[i] - cx) * scale; y[i] = (y[i] - cy) * scale }
        return extent
    }

    /** The nearest few keys, nearer than [endRadius]. If none is, the nearest key alone. */
    private fun keysNear(x: Float, y: Float): IntArray {
        val best = IntArray(settings.endKeys)
        val bestD = FloatArray(settings.endKeys)
        var bestN = 0
        var nearest = -1
        var nd = Float.MAX_VALUE
        for (k in 0 until GestureLayout.LETTERS) {
            if (kx[k].isNaN()) continue // this layout does not type this letter
            val d = dist(x, y, kx[k], ky[k])
            // The nearest key is tracked before the radius test, so it is known even when no key
            // is in range.
            if (d < nd) { nd = d; nearest = k }
            if (d > settings.endRadius) continue
            var p = bestN
            // This is an insertion into a sorted list of at most endKeys. Strict > keeps earlier
            // keys ahead on equal distance, and a key that would rank past the end is dropped.
            while (p > 0 && bestD[p - 1] > d) p--
            if (p >= settings.endKeys) continue
            if (bestN < settings.endKeys) bestN++
            for (i in bestN - 1 downTo p + 1) { best[i] = best[i - 1]; bestD[i] = bestD[i - 1] }
            best[p] = k
            bestD[p] = d
        }
        // A stroke that starts further than any radius still has to start somewhere; the shape
        // arithmetic will exclude what it contradicts.
        return if (bestN == 0) intArrayOf(nearest) else best.copyOf(bestN)
    }

    /**
     * Redistribute the stroke into [n] points at equal travel — both sides then mean the same
     * thing, which is what makes a point-wise distance a shape distance rather than a time comparison.
     * Returns the stroke's total length.
     */
    private fun resample(x: FloatArray, y: FloatArray, len: Int, outX: FloatArray, outY: FloatArray): Float {
        var total = 0f
        for (i in 1 until len) total += dist(x[i - 1], y[i - 1], x[i], y[i])
        // A single point or a motionless stroke becomes n copies of its first point, with length
        // 0. This also keeps x[1] below from being read when len is 1.
        if (len == 1 || total <= 0f) { outX.fill(x[0]); outY.fill(y[0]); return 0f }
        // For example, with 32 points and a total of 6.2, targets are spaced 0.2 apart.
        val step = total / (n - 1)
        var walked = 0f
        var gap = dist(x[0], y[0], x[1], y[1])
        var at = 1
        for (out in 0 until n) {
            // The last target is set to total exactly, so float rounding in out * step cannot
            // leave the end short.
            val want = if (out == n - 1) total else out * step
            while (at < len - 1 && walked + gap < want) {
                walked += gap
                gap = dist(x[at], y[at], x[at + 1], y[at + 1])
                at++
            }
            // A zero-length segment gives u 0. Coercing u keeps rounding from placing a point
            // outside its segment.
            val u = if (gap > 0f) ((want - walked) / gap).coerceIn(0f, 1f) else 0f
            outX[out] = x[at - 1] + u * (x[at] - x[at - 1])
            outY[out] = y[at - 1] + u * (y[at] - y[at - 1])
        }
        return total
    }

    private fun dist(ax: Float, ay: Float, bx: Float, by: Float) = sqrt((ax - bx) * (ax - bx) + (ay - by) * (ay - by))
    private fun sq(v: Float) = v * v
}
