package dev.localtype.keyboard

/**
 * Minimal binary reader over a byte array, big-endian unless [littleEndian]
 * is set. Relative reads past the (possibly [limit]-capped) end throw
 * [Underflow] rather than walking past the logical end of a pack section.
 */
class ByteReader(
    private val bytes: ByteArray,
    offset: Int = 0,
    length: Int = bytes.size - offset,
    private val littleEndian: Boolean = false,
) {
    /**
     * The limit is an absolute index into bytes, not relative to offset.
     */
    private var limit = offset + length
    var position = offset
        private set

    init {
        require(offset >= 0 && offset <= bytes.size && length >= 0 && limit <= bytes.size)
    }

    /** Caps reads at [newLimit], pulling the position back if it lies beyond. */
    fun limit(newLimit: Int) {
        // Absolute index; it can also raise the cap anywhere within the array.
        require(newLimit in 0..bytes.size)
        limit = newLimit
        if (position > newLimit) position = newLimit
    }

    fun remaining(): Int = limit - position

    fun get(): Byte {
        if (position >= limit) throw Underflow()
        return bytes[position++]
    }

    /** Copies `dst.size` bytes; throws [Underflow] if fewer remain. */
    fun get(dst: ByteArray) {
        if (remaining() < dst.size) throw Underflow()
        bytes.copyInto(dst, 0, position, position + dst.size)
        position += dst.size
    }

    fun getShort(): Short = bits(2).toShort()
    /**
     * The unsigned 32-bit value narrows to a signed Int, so FF FF FF FF reads as -1.
     */
    fun getInt(): Int = bits(4).toInt()
    fun getLong(): Long = bits(8)
    fun getFloat(): Float = Float.fromBits(getInt())

    /** Absolute (non-sliced) reads, again bounded by [limit]. */
    fun getInt(index: Int): Int = bits(index, 4).toInt()
    fun getFloat(index: Int): Float = Float.fromBits(getInt(index))

    private fun bits(size: Int): Long {
        // Checked before reading, so the position is unchanged when Underflow is thrown.
        if (remaining() < size) throw Underflow()
        return bits(position, size).also { position += size }
    }

    private fun bits(index: Int, size: Int): Long {
        if (index < 0 || index + size > limit) throw IndexOutOfBoundsException("index $index, limit $limit")
        var result = 0L
        if (littleEndian) {
            // Starts from the highest address, so bytes 01 02 read as 0x0201.
            for (shift in (size - 1) downTo 0) result = (result shl 8) or (bytes[index + shift].toLong() and 0xFF)
        } else {
            for (shift in 0 until size) result = (result shl 8) or (bytes[index + shift].toLong() and 0xFF)
        }
        return result
    }

    /** Thrown when a read runs past the reader's (capped) logical end. */
    class Underflow : RuntimeException("read past the end")
}
