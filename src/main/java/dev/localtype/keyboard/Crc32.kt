/*
 * Fills the table once at object initialization; of() then runs each byte through it and returns
 * the checksum as an unsigned Long.
 */
package dev.localtype.keyboard

/**
 * CRC-32 (zlib polynomial 0xEDB88320), computed with a 256-entry lookup table.
 */
internal object Crc32 {
    private val TABLE = IntArray(256).also { table ->
        for (index in 0 until 256) {
            var crc = index
            repeat(8) {
                val lowBit = crc and 1
                crc = crc ushr 1
                if (lowBit != 0) crc = crc xor 0xEDB88320.toInt()
            }
            table[index] = crc
        }
    }

    /** CRC-32 over `data[offset, offset + length)`. */
    fun of(data: ByteArray, offset: Int, length: Int): Long {
        val end = offset + length
        var crc = -1
        for (index in offset until end) {
            // Shifts crc down one byte and xors in the table entry chosen by its low byte xor the
            // input byte.
            crc = crc ushr 8 xor TABLE[(crc xor data[index].toInt()) and 0xFF]
        }
        // The mask keeps the inverted result non-negative.
        return (crc.inv().toLong() and 0xFFFFFFFFL)
    }
}
