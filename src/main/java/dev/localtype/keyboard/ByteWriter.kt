/*
 * Appends big-endian values to a buffer that doubles as needed, and toByteArray copies out just
 * the written bytes.
 */
package dev.localtype.keyboard

/** Growable big-endian writer for deterministic binary storage. */
class ByteWriter(capacity: Int = 256) {
    /**
     * At least 16 bytes, so the doubling in ensure never starts from zero.
     */
    private var buffer = ByteArray(capacity.coerceAtLeast(16))
    var size = 0
        private set

    fun writeByte(value: Int) {
        ensure(1)
        // Stores only the low 8 bits.
        buffer[size++] = value.toByte()
    }

    fun writeShort(value: Int) = writeBits(value.toLong(), 2)

    fun writeInt(value: Int) = writeBits(value.toLong(), 4)

    fun writeLong(value: Long) = writeBits(value, 8)

    fun write(bytes: ByteArray) {
        ensure(bytes.size)
        bytes.copyInto(buffer, size)
        size += bytes.size
    }

    fun toByteArray(): ByteArray = buffer.copyOf(size)

    private fun writeBits(value: Long, byteCount: Int) {
        ensure(byteCount)
        // Writes the most significant byte first and keeps only the low byteCount bytes, so
        // writeShort(0x12345) writes 0x23, 0x45.
        for (shift in (byteCount - 1) downTo 0) {
            buffer[size++] = (value ushr (shift * 8)).toByte()
        }
    }

    private fun ensure(extra: Int) {
        if (size + extra <= buffer.size) return
        var nextSize = buffer.size
        while (nextSize < size + extra) nextSize *= 2
        buffer = buffer.copyOf(nextSize)
    }
}
