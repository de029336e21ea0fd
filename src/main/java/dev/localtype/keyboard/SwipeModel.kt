/*
 * Loads a bidirectional GRU from a little-endian binary file and evaluates it on swipe paths. read
 * checks a fixed header, then fills the input projection, each layer's forward and backward Gru
 * and the output layer in file order, rejecting leftover bytes. resample turns a raw path into
 * samples spaced evenly by aspect-scaled length, giving x, y and normalised-time arrays shaped for
 * logProbabilities. Weights are never modified after loading, and each call allocates its own
 * buffers.
 */
package dev.localtype.keyboard

import java.io.DataInputStream
import java.io.InputStream
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.io.readBytes
import kotlin.math.sqrt

/** Bidirectional GRU that turns a resampled swipe path into per-point log-probabilities over 27 classes. */
class SwipeModel private constructor(
    val hidden: Int,
    val layers: Int,
    val points: Int,
    private val inputWeight: FloatArray,
    private val inputBias: FloatArray,
    private val forward: List<Gru>,
    private val backward: List<Gru>,
    private val outputWeight: FloatArray,
    private val outputBias: FloatArray,
) {
    /**
     * Needs x, y and tau with at least `points` entries each; returns `points` rows of CLASSES
     * log-probabilities whose exponentials sum to 1 per row.
     */
    fun logProbabilities(
        x: FloatArray,
        y: FloatArray,
        tau: FloatArray,
        aspect: Float,
    ): Array<FloatArray> {
        var width = FEATURES
        var input = FloatArray(points * width)
        // Per point: position, step to the next point, time gap, and closeness to every key.
        for (slot in 0 until points) {
            // Scaling y by aspect puts vertical offsets in the same units as horizontal ones for
            // the deltas and key closeness below.
            val yy = y[slot] * aspect
            val last = slot == points - 1
            input[slot * width] = x[slot] / 5f - 1f
            input[slot * width + 1] = y[slot] / 1.5f - 1f
            input[slot * width + 2] = if (last) 0f else (x[slot + 1] - x[slot]) * 4f
            input[slot * width + 3] = if (last) 0f else (y[slot + 1] * aspect - yy) * 4f
            // The time gap is scaled by points and capped at 8, so the feature is at most 1: a gap
            // of 0.05 with 64 points gives 3.2 / 4 - 1 = -0.2, and the last point gets -1.
            input[slot * width + 4] = (if (last) 0f else (tau[slot + 1] - tau[slot]) * points).coerceAtMost(8f) / 4f - 1f
            var key = 0
            while (key < KEYS) {
                val dx = x[slot] - keyX[key]
                val dy = yy - keyY[key] * aspect
                // Gaussian closeness is 1 at a key centre and exp(-1) ≈ 0.37 when the scaled
                // squared distance equals NEAR.
                input[slot * width + 5 + key] = kotlin.math.exp(-(dx * dx + dy * dy) / NEAR)
                key += 1
            }
        }
        var current = FloatArray(points * hidden)
        for (slot in 0 until points) {
            for (unit in 0 until hidden) {
                // Row `unit` of inputWeight holds FEATURES weights, so each point gets hidden tanh
                // values, the input size layer 0's Gru was read with.
                var sum = inputBias[unit]
                val base = unit * width
                for (feature in 0 until width) sum += inputWeight[base + feature] * input[slot * width + feature]
                current[slot * hidden + unit] = kotlin.math.tanh(sum.toDouble()).toFloat()
            }
        }
        width = hidden
        repeat(layers) { layer ->
            val wide = FloatArray(points * 2 * hidden)
            // Both directions read the same `current`; forward fills the first hidden slots of
            // each 2 * hidden row and backward the second half.
            forward[layer].run(current, points, false, wide, 2 * hidden, 0)
            backward[layer].run(current, points, true, wide, 2 * hidden, hidden)
            current = wide
            width = 2 * hidden
        }
        return Array(points) { slot ->
            FloatArray(CLASSES) { letter ->
                var sum = outputBias[letter]
                // width is 2 * hidden here because read requires at least one layer, matching the
                // CLASSES by 2 * hidden outputWeight.
                for (feature in 0 until width) sum += outputWeight[letter * width + feature] * current[slot * width + feature]
                sum
            }.let { logits ->
                val scale = logits.max()
                val log = scale + kotlin.math.ln(logits.sumOf { kotlin.math.exp((it - scale).toDouble()) }).toFloat()
                FloatArray(CLASSES) { letter -> logits[letter] - log }
            }
        }
    }

    /**
     * Weights come in three blocks of hidden rows: reset, update, candidate; wx rows are `inputs`
     * wide, wh rows hidden wide, b joins the input side and bhn only the reset product.
     */
    class Gru(
        val inputs: Int,
        val hidden: Int,
        val wx: FloatArray,
        val wh: FloatArray,
        val b: FloatArray,
        val bhn: FloatArray,
    ) {
        /**
         * State starts at zero on each call; reversed walks time from steps - 1 down to 0, and
         * each step's state lands at time * width + offset.
         */
        fun run(input: FloatArray, steps: Int, reversed: Boolean, output: FloatArray, width: Int, offset: Int) {
            val state = FloatArray(hidden)
            val left = FloatArray(3 * hidden)
            val right = FloatArray(3 * hidden)
            repeat(steps) { step ->
                val time = if (reversed) steps - 1 - step else step
                // Every gate sum uses the previous state before the unit loop overwrites it;
                // merging the loops would let later gates see a partly updated state.
                for (gate in 0 until 3 * hidden) {
                    var a = b[gate]
                    val xrow = gate * inputs
                    for (index in 0 until inputs) a += wx[xrow + index] * input[time * inputs + index]
                    left[gate] = a
                    a = 0f
                    val hrow = gate * hidden
                    for (index in 0 until hidden) a += wh[hrow + index] * state[index]
                    right[gate] = a
                }
                for (unit in 0 until hidden) {
                    val reset = sigmoid(left[unit] + right[unit])
                    val update = sigmoid(left[hidden + unit] + right[hidden + unit])
                    val candidate = kotlin.math.tanh((left[2 * hidden + unit] + reset * (right[2 * hidden + unit] + bhn[unit])).toDouble()).toFloat()
                    state[unit] = (1f - update) * candidate + update * state[unit]
                }
                state.copyInto(output, time * width + offset)
            }
        }
    }

    companion object {
        const val KEYS = 26
        const val FEATURES = 5 + KEYS
        const val CLASSES = KEYS + 1
        private const val NEAR = 0.72f
        /**
         * Key centres are fetched once when the companion initialises; !! throws if any letter has
         * no centre.
         */
        private val keyX = FloatArray(KEYS) { KeyGeometry.center(('a' + it))!!.x }
        private val keyY = FloatArray(KEYS) { KeyGeometry.center(('a' + it))!!.y }
        private fun sigmoid(value: Float): Float = 1f / (1f + kotlin.math.exp(-value))

        fun read(input: InputStream): SwipeModel {
            val buffer = ByteBuffer.wrap(DataInputStream(input).readBytes()).order(ByteOrder.LITTLE_ENDIAN)
            val magic = ByteArray(4).also(buffer::get).toString(Charsets.US_ASCII)
            require(magic == "LTSW") { "not a swipe model" }
            val version = buffer.int
            val hidden = buffer.int
            val layers = buffer.int
            val points = buffer.int
            val features = buffer.int
            val classes = buffer.int
            // Every header field is checked before any weights are allocated, which bounds hidden,
            // layers and points.
            require(version == 1 && features == FEATURES && classes == CLASSES && hidden in 1..1024 && layers in 1..8 && points in 2..512) { "unsupported swipe model" }
            // The float view keeps its own position, so the byte position is advanced by count * 4
            // by hand; running out of bytes throws BufferUnderflowException.
            fun floats(count: Int) = FloatArray(count).also { buffer.asFloatBuffer().get(it); (buffer as Buffer).position(buffer.position() + count * 4) }
            val inputWeight = floats(hidden * FEATURES)
            val inputBias = floats(hidden)
            val forward = ArrayList<Gru>()
            val backward = ArrayList<Gru>()
            // Each layer stores its forward GRU followed by its backward GRU.
            repeat(layers) { layer ->
                val width = if (layer == 0) hidden else 2 * hidden
                for (direction in listOf(forward, backward)) {
                    direction.add(
                        Gru(
                            width,
                            hidden,
                            floats(3 * hidden * width),
                            floats(3 * hidden * hidden),
                            floats(3 * hidden),
                            floats(hidden),
                        ),
                    )
                }
            }
            val outputWeight = floats(CLASSES * 2 * hidden)
            val outputBias = floats(CLASSES)
            require(!buffer.hasRemaining()) { "swipe model has ${buffer.remaining()} bytes too many" }
            return SwipeModel(hidden, layers, points, inputWeight, inputBias, forward, backward, outputWeight, outputBias)
        }

        /**
         * Writes count samples spaced evenly along aspect-scaled path length into outX, outY and
         * outTau, which need at least count entries.
         */
        fun resample(
            xs: FloatArray,
            ys: FloatArray,
            ts: FloatArray,
            aspect: Float,
            count: Int,
            outX: FloatArray,
            outY: FloatArray,
            outTau: FloatArray,
        ) {
            val duration = if (xs.size > 1) (ts[xs.size - 1] - ts[0]).toDouble() else 0.0
            // tau is 0 at the first timestamp and 1 at the last, or 0 everywhere when the duration
            // is not positive.
            fun tau(time: Float): Double = if (duration > 0.0) (time - ts[0]) / duration else 0.0
            val cumulative = DoubleArray(xs.size)
            for (index in 1 until xs.size) {
                val xDistance = (xs[index] - xs[index - 1]).toDouble()
                val yDistance = (ys[index] - ys[index - 1]) * aspect.toDouble()
                cumulative[index] = cumulative[index - 1] + sqrt(xDistance * xDistance + yDistance * yDistance)
            }
            // A single point or a zero-length path repeats the first point, with tau spread evenly
            // from 0 to 1.
            if (xs.size < 2 || cumulative.last() <= 0.0) {
                repeat(count) { index -> outX[index] = xs.first(); outY[index] = ys.first(); outTau[index] = index / (count - 1).toFloat() }
                return
            }
            // Tiny offsets keep the distances strictly increasing where points repeat.
            cumulative.indices.forEach { cumulative[it] += it * 1.0e-6 }
            // right only moves forward because targets grow with output, so the whole scan is
            // linear.
            var right = 1
            repeat(count) { output ->
                val target = cumulative.last() * output / (count - 1)
                while (right < cumulative.lastIndex && cumulative[right] < target) right++
                val width = cumulative[right] - cumulative[right - 1]
                // Cumulative [0, 3, 3, 7] with count 3: the middle target ≈ 3.5 stops right at 3,
                // giving ratio ≈ 0.125 between points 2 and 3; the first and last targets land
                // exactly on the path's end points.
                val ratio = if (width > 0.0) ((target - cumulative[right - 1]) / width).coerceIn(0.0, 1.0) else 0.0
                outX[output] = (xs[right - 1] + (xs[right] - xs[right - 1]) * ratio).toFloat()
                outY[output] = (ys[right - 1] + (ys[right] - ys[right - 1]) * ratio).toFloat()
                outTau[output] =
                    (tau(ts[right - 1]) + (tau(ts[right]) - tau(ts[right - 1])) * ratio).toFloat()
            }
        }
    }
}
