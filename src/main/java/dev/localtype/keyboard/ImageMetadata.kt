package dev.localtype.keyboard

import java.io.ByteArrayOutputStream
import java.util.zip.CRC32
import kotlin.math.min

/**
 * Removes metadata from photos.
 *
 * A photo travels with more than its pixels: camera and GPS EXIF, shooting
 * details, embedded thumbnails, XMP documents, comments.
 *
 * This reads the container, drops the parts that carry metadata, and writes
 * the rest back byte for byte. The EXIF orientation is written back on its
 * own, so a photo taken sideways is not delivered sideways.
 *
 * A photo that will not parse is refused rather than sent as it was.
 *
 * Pure: byte arrays in, byte arrays out. No Android types, no filesystem.
 */
object ImageMetadata {

    enum class Format(val mime: String, val extension: String) {
        JPEG("image/jpeg", "jpg"),
        PNG("image/png", "png"),
        WEBP("image/webp", "webp"),
        GIF("image/gif", "gif"),
    }

    enum class Reason {
        /** Not a format this knows how to clean. */
        UNSUPPORTED,

        /** It said it was something it wasn't, or stopped making sense partway
         *  through. We don't guess where a broken photo ends. */
        MALFORMED,
    }

    sealed interface Result

    /** The cleaned [bytes]; [removed] counts the entries that were dropped. */
    class Cleaned(val bytes: ByteArray, val format: Format, val removed: Int) : Result

    /** Held back. */
    data class Refused(val reason: Reason) : Result

    private val PNG_SIGNATURE = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)

    fun format(bytes: ByteArray): Format? = when {
        bytes.size >= 3 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte()
            && bytes[2] == 0xFF.toByte() -> Format.JPEG
        bytes.size >= 8 && PNG_SIGNATURE.indices.all { bytes[it] == PNG_SIGNATURE[it] } ->
            Format.PNG
        bytes.size >= 12 && ascii(bytes, 0, 4) == "RIFF" && ascii(bytes, 8, 4) == "WEBP" ->
            Format.WEBP
        bytes.size >= 6 && (ascii(bytes, 0, 6) == "GIF87a" || ascii(bytes, 0, 6) == "GIF89a") ->
            Format.GIF
        else -> null
    }

    fun strip(bytes: ByteArray): Result {
        val format = format(bytes) ?: return Refused(Reason.UNSUPPORTED)
        return try {
            when (format) {
                Format.JPEG -> jpeg(bytes)
                Format.PNG -> png(bytes)
                Format.WEBP -> webp(bytes)
                Format.GIF -> gif(bytes)
            }
        } catch (e: Malformed) {
            Refused(Reason.MALFORMED)
        } catch (e: IndexOutOfBoundsException) {
            // A field claimed it reached further than the file goes.
            Refused(Reason.MALFORMED)
        }
    }

    // ---- JPEG -------------------------------------------------------------
    // Keep what makes it decode (tables, scans — all of it verbatim), the
    // APP0, APP2 and Adobe APP14 segments, and the orientation. Everything
    // else goes.

    private fun jpeg(b: ByteArray): Cleaned {
        var i = 2
        var scanStart = -1
        var afterApp0 = -1
        var pictures = 0
        var dropped = 0
        var orientation: Int? = null

        // offset at which a segment was cut down, mapped to what it becomes
        val shrunk = HashMap<Int, ByteArray>()
        val keep = ArrayList<IntRange>()

        loop@ while (scanStart < 0) {
            if (keep.size > MAX_PARTS) throw Malformed("too many segments")
            if (i >= b.size || b[i] != 0xFF.toByte()) throw Malformed("no marker at $i")
            while (i < b.size && b[i] == 0xFF.toByte()) i++
            if (i >= b.size) throw Malformed("ends in fill")
            val marker = u8(b, i)
            val here = i - 1
            i += 1
            if (marker == 0xD9) {
                keep.add(here until i)
                scanStart = i
                continue
            }
            if (marker == 0x01 || marker in 0xD0..0xD7) { keep.add(here until i); continue }
            if (marker == 0xD8 || marker == 0x00) throw Malformed("marker $marker out of place")
            if (marker in 0x02..0xBF) throw Malformed("reserved marker $marker")

            val length = u16be(b, i) // counts its own two bytes
            if (length < 2 || i + length > b.size) throw Malformed("segment length")
            val payload = i + 2
            val end = i + length

            val keeps = when (marker) {
                0xE0 -> startsWith(b, payload, end, "JFIF\u0000")
                0xE2 -> startsWith(b, payload, end, "ICC_PROFILE\u0000")
                0xEE -> startsWith(b, payload, end, "Adobe")
                0xFE -> false // comment
                // Other APPn segments go; everything else drives the decoder.
                else -> marker !in 0xE1..0xEF
            }

            val exif = marker == 0xE1 && startsWith(b, payload, end, EXIF_HEADER)
            if (exif && orientation == null) {
                orientation = exifOrientation(b, i + 8, end)
            }
            when {
                keeps -> {
                    keep.add(here until end)
                    // An APP0 segment with a thumbnail keeps its header and
                    // loses the thumbnail.
                    if (marker == 0xE0) jfifWithoutThumbnail(b, payload, end)?.let {
                        shrunk[here] = it
                        dropped++
                    }
                    if (marker == 0xE0 && keep.size == 1) afterApp0 = end
                }
                exif -> if (!isOrientationOnly(b, i + 8, end)) dropped++
                else -> dropped++
            }
            if (marker == 0xDA) {
                pictures++
                // Entropy-coded data runs to the next marker that is not
                // stuffing (0xFF00), a restart marker or fill.
                var j = end
                scan@ while (true) {
                    if (j + 1 >= b.size) throw Malformed("scan runs past the end")
                    if (b[j] == 0xFF.toByte()) {
                        val next = u8(b, j + 1)
                        if (next != 0x00 && next !in 0xD0..0xD7 && next != 0xFF) break@scan
                    }
                    j++
                }
                keep.add(end until j)
                i = j
                continue@loop
            }
            i = end
        }
        if (pictures == 0) throw Malformed("no picture data")
        if (scanStart < b.size) dropped++ // data after the last picture

        val out = ByteArrayOutputStream(b.size)
        out.write(b, 0, 2)
        val orientationApp1 = orientation?.let { jpegOrientation(it) }
        // The orientation goes right behind a leading APP0 segment when there
        // is one, otherwise right behind the start-of-image marker.
        if (orientationApp1 != null && afterApp0 < 0) out.write(orientationApp1)
        for (range in keep) {
            shrunk[range.first]?.let { out.write(it) }
                ?: out.write(b, range.first, range.last - range.first + 1)
            if (orientationApp1 != null && range.last + 1 == afterApp0) out.write(orientationApp1)
        }
        return Cleaned(out.toByteArray(), Format.JPEG, dropped)
    }

    /** JFIF APP0 with the thumbnail cut out; null when there is nothing to cut. */
    private fun jfifWithoutThumbnail(b: ByteArray, payload: Int, end: Int): ByteArray? {
        val size = end - payload
        if (size < JFIF_HEADER) return null
        if (size == JFIF_HEADER && b[payload + 12] == 0.toByte() && b[payload + 13] == 0.toByte()) {
            return null
        }
        // the fixed fields up to the thumbnail size, which is set to 0 x 0
        return byteArrayOf(0xFF.toByte(), 0xE0.toByte(), 0, 16) +
            b.copyOfRange(payload, payload + 12) +
            byteArrayOf(0, 0)
    }

    /** The orientation travels in EXIF. We keep none, so it travels in an
     *  APP1 segment that carries nothing but which way is up. */
    private fun jpegOrientation(value: Int): ByteArray {
        val tiff = orientationTiff(value)
        val ident = EXIF_HEADER.toByteArray(Charsets.ISO_8859_1)
        val body = ident.size + 2 + tiff.size
        return byteArrayOf(
            0xFF.toByte(), 0xE1.toByte(), (body ushr 8).toByte(), body.toByte(),
        ) + ident + tiff
    }

    // ---- PNG --------------------------------------------------------------
    // Chunks are length, type, data, CRC. Chunks outside the keep list are
    // dropped when ancillary (lowercase first letter) and refused when
    // critical.

    private fun png(b: ByteArray): Cleaned {
        val out = ByteArrayOutputStream(b.size)
        out.write(b, 0, 8)
        var orientation: Int? = null
        var dropped = 0
        var wroteOrientation = false
        var sawData = false
        var first = true
        var offset = 8
        while (offset + 12 <= b.size) {
            val length = u32be(b, offset)
            if (length < 0 || length > b.size - offset - 12) {
                throw Malformed("chunk length")
            }
            val type = ascii(b, offset + 4, 4)
            if (type.any { it !in 'A'..'Z' && it !in 'a'..'z' }) {
                throw Malformed("chunk type")
            }
            val data = offset + 8
            val next = data + length + 4
            val crc = CRC32().apply { update(b, offset + 4, 4 + length) }.value
            if (crc != u32be(b, data + length).toLong() and 0xFFFFFFFFL) {
                throw Malformed("chunk CRC")
            }
            if (first && type != "IHDR") throw Malformed("first chunk $type")
            first = false

            if (type == "eXIf" && orientation == null) {
                orientation = exifOrientation(b, data, data + length)
            }
            when {
                type in PNG_KEEPS -> {
                    if (type == "IDAT") sawData = true
                    if (type == "IDAT" && !wroteOrientation) {
                        // The orientation goes in just before the first image data.
                        orientation?.let { out.write(pngChunk("eXIf", orientationTiff(it))) }
                        wroteOrientation = true
                    }
                    out.write(b, offset, next - offset)
                }
                type[0].isUpperCase() -> throw Malformed("unknown critical chunk $type")
                // A block holding nothing but the orientation is not counted.
                type == "eXIf" && isOrientationOnly(b, data, data + length) -> Unit
                else -> dropped++
            }
            if (type == "IEND") {
                if (!sawData) throw Malformed("no picture data")
                if (next < b.size) dropped++
                return Cleaned(out.toByteArray(), Format.PNG, dropped)
            }
            offset = next
        }
        throw Malformed("chunk header past the end")
    }

    private fun pngChunk(type: String, data: ByteArray): ByteArray {
        val t = type.toByteArray(Charsets.ISO_8859_1)
        val crc = CRC32().apply { update(t); update(data) }.value
        return be32(data.size) + t + data + be32(crc.toInt())
    }

    // ---- WebP -------------------------------------------------------------
    // RIFF chunks with little-endian sizes, padded to an even length.
    // Animation frames are cleaned chunk by chunk as well.

    private fun webp(b: ByteArray): Cleaned {
        val size = u32le(b, 4)
        if (size < 4 || size > b.size - 8) throw Malformed("RIFF size")
        val end = size + 8
        val out = ByteArrayOutputStream(b.size)
        var dropped = 0
        var sawImage = false
        var first = true

        // Offset of the flags byte in out, or -1 when there is none. Applied
        // at the end, once it is known whether the orientation goes back in.
        val flagsAt = intArrayOf(-1)
        var orientation: Int? = null
        var offset = 12
        while (offset < end) {
            if (offset + 8 > end) throw Malformed("chunk header past the end")
            val fourCC = ascii(b, offset, 4)
            val payload = u32le(b, offset + 4)
            if (payload < 0 || payload > end - offset - 8) throw Malformed("chunk size")
            val data = offset + 8
            val next = data + payload + (payload and 1)
            val written = min(next, end) - offset

            if (first && fourCC !in setOf("VP8 ", "VP8L", "VP8X")) {
                throw Malformed("first chunk $fourCC")
            }
            if (first && fourCC == "VP8X" && payload < 10) throw Malformed("VP8X size")
            val orientationOnly = if (fourCC == "EXIF") {
                val e = data + payload
                val tiff = if (startsWith(b, data, e, EXIF_HEADER)) offset + 14 else data
                if (orientation == null) orientation = exifOrientation(b, tiff, e)
                isOrientationOnly(b, tiff, e)
            } else false
            when {
                fourCC == "ANMF" -> {
                    // Frames go through with their own chunks cleaned.
                    val (frames, seen) = webpFrame(b, data, data + payload)
                    dropped += seen
                    out.write("ANMF".toByteArray(Charsets.ISO_8859_1))
                    out.write(le32(frames.size))
                    out.write(frames)
                    sawImage = true
                }
                fourCC in WEBP_KEEPS -> {
                    if (fourCC == "VP8X") flagsAt[0] = out.size() + 8
                    if (fourCC == "VP8 " || fourCC == "VP8L") sawImage = true
                    out.write(b, offset, written)
                    if (written < payload + (payload and 1) + 8) out.write(0)
                }
                !orientationOnly -> dropped++
            }
            offset = next
            first = false
        }
        if (!sawImage) throw Malformed("no picture data")
        if (end < b.size) dropped++
        // The orientation goes back in as its own EXIF chunk, and only when
        // there is a flags byte to announce it.
        val exif = orientation?.let { if (flagsAt[0] >= 0) orientationTiff(it) else null }
        if (exif != null) {
            out.write("EXIF".toByteArray(Charsets.ISO_8859_1))
            out.write(le32(exif.size))
            out.write(exif)
        }
        val chunks = out.toByteArray()
        if (flagsAt[0] >= 0) {
            // clear the EXIF and XMP bits, then set EXIF again if it went back in
            val f = chunks[flagsAt[0]].toInt() and 0xF3
            chunks[flagsAt[0]] = (if (exif != null) f or VP8X_EXIF else f).toByte()
        }
        val file = ByteArrayOutputStream(chunks.size + 12)
        file.write("RIFF".toByteArray(Charsets.ISO_8859_1))
        file.write(le32(chunks.size + 4))
        file.write("WEBP".toByteArray(Charsets.ISO_8859_1))
        file.write(chunks)
        return Cleaned(file.toByteArray(), Format.WEBP, dropped)
    }

    private fun webpFrame(b: ByteArray, start: Int, end: Int): Pair<ByteArray, Int> {
        if (end - start < WEBP_FRAME_HEADER) throw Malformed("frame header")
        val out = ByteArrayOutputStream(end - start)
        out.write(b, start, WEBP_FRAME_HEADER)
        var offset = start + WEBP_FRAME_HEADER
        var dropped = 0
        // Alpha on its own is not a picture.
        var sawImage = false
        while (offset < end) {
            if (offset + 8 > end) throw Malformed("frame chunk header past the end")
            val fourCC = ascii(b, offset, 4)
            val payload = u32le(b, offset + 4)
            if (payload < 0 || payload > end - offset - 8) throw Malformed("frame chunk size")
            val written = 8 + payload
            if (fourCC in WEBP_FRAME_KEEPS) {
                if (fourCC != "ALPH") sawImage = true
                out.write(b, offset, written)
                if ((payload and 1) == 1) out.write(0)
            } else dropped++
            offset += 8 + payload + (payload and 1)
        }
        if (!sawImage) throw Malformed("frame without a picture")
        return out.toByteArray() to dropped
    }

    // ---- GIF --------------------------------------------------------------
    // Cleaning at the block level keeps every frame as it is. Graphic control
    // and plain-text extensions and the NETSCAPE2.0 / ANIMEXTS1.0 application
    // blocks stay; every other extension goes.

    private fun gif(b: ByteArray): Cleaned {
        if (b.size < 13) throw Malformed("short header")
        val out = ByteArrayOutputStream(b.size)
        var offset = 13
        // the header, screen descriptor and global color table go through whole
        val packed = u8(b, 10)
        if (packed and 0x80 != 0) offset += 3 * (1 shl ((packed and 7) + 1))
        if (offset > b.size) throw Malformed("global color table")
        out.write(b, 0, offset)
        var frames = 0
        var dropped = 0
        while (offset < b.size) {
            val label = u8(b, offset)
            when {
                label == 0x3B -> {
                    out.write(0x3B)
                    offset += 1
                    if (frames == 0) throw Malformed("no picture data")
                    return Cleaned(out.toByteArray(), Format.GIF, dropped + if (offset < b.size) 1 else 0)
                }
                label == 0x21 -> {
                    if (offset + 2 > b.size) throw Malformed("extension")
                    val kind = u8(b, offset + 1)
                    val next = subBlocksEnd(b, offset + 2)
                    when (kind) {
                        0xF9, 0x01 -> out.write(b, offset, next - offset)
                        0xFF -> {
                            val identLen = u8(b, offset + 2)
                            val ident = if (offset + 3 + identLen <= b.size)
                                ascii(b, offset + 3, identLen) else ""
                            if (identLen == 11 && (ident == "NETSCAPE2.0" || ident == "ANIMEXTS1.0")) {
                                out.write(b, offset, next - offset)
                            } else dropped++
                        }
                        else -> dropped++
                    }
                    offset = next
                }
                label == 0x2C -> {
                    if (offset + 10 > b.size) throw Malformed("image descriptor")
                    val fields = u8(b, offset + 9)
                    var p = offset + 10
                    if (fields and 0x80 != 0) p += 3 * (1 shl ((fields and 7) + 1))
                    p += 1 // LZW minimum code size
                    p = subBlocksEnd(b, p)
                    out.write(b, offset, p - offset)
                    offset = p
                    frames++
                }
                else -> throw Malformed("block ${u8(b, offset)}")
            }
        }
        throw Malformed("no trailer")
    }

    /** Position just past a run of data sub-blocks. */
    private fun subBlocksEnd(b: ByteArray, start: Int): Int {
        var offset = start
        while (offset < b.size) {
            val len = u8(b, offset)
            offset += 1 + len
            if (len == 0) return offset
        }
        throw Malformed("sub-blocks past the end")
    }

    // ---- EXIF orientation -------------------------------------------------

    /** The orientation tag out of an embedded TIFF, or null when it is
     *  missing, says "upright", or the block does not parse. */
    internal fun exifOrientation(b: ByteArray, start: Int, end: Int): Int? {
        if (start < 0 || end > b.size) return null
        val length = end - start
        if (length < 8) return null
        val little = when (ascii(b, start, 2)) {
            "II" -> true
            "MM" -> false
            else -> return null
        }

        fun u16(at: Int): Int? =
            if (at >= start && at + 2 <= end) {
                if (little) {
                    u8(b, at) or (u8(b, at + 1) shl 8)
                } else {
                    (u8(b, at) shl 8) or u8(b, at + 1)
                }
            } else null

        fun u32(at: Int): Long? =
            if (at >= start && at + 4 <= end) {
                if (little) {
                    u8(b, at).toLong() or (u8(b, at + 1).toLong() shl 8) or
                        (u8(b, at + 2).toLong() shl 16) or (u8(b, at + 3).toLong() shl 24)
                } else {
                    (u8(b, at).toLong() shl 24) or (u8(b, at + 1).toLong() shl 16) or
                        (u8(b, at + 2).toLong() shl 8) or u8(b, at + 3).toLong()
                }
            } else null

        if (u16(start + 2) != 42) return null
        val ifdOffset = u32(start + 4) ?: return null
        if (ifdOffset > length) return null
        val ifd = ifdOffset.toInt() + start
        val count = u16(ifd) ?: return null
        for (n in 0 until count) {
            val entry = ifd + 2 + n * 12
            if (entry + 12 > end) return null
            if (u16(entry) != 274) continue
            // the orientation entry must be a single SHORT
            if (u16(entry + 2) != 3) return null
            if (u32(entry + 4) != 1L) return null
            val value = u16(entry + 8) ?: return null
            return if (value in 2..8) value else null
        }
        return null
    }

    /** True when the block is exactly what [orientationTiff] would write for it. */
    private fun isOrientationOnly(b: ByteArray, start: Int, end: Int): Boolean {
        val orientation = exifOrientation(b, start, end) ?: return false
        val tiff = orientationTiff(orientation)
        return end - start == tiff.size && tiff.indices.all { b[start + it] == tiff[it] }
    }

    private class Malformed(message: String) : Exception(message)

    /** The TIFF block written back in place of the dropped EXIF. */
    internal fun orientationTiff(value: Int): ByteArray =
        byteArrayOf(0x4D, 0x4D, 0, 42, 0, 0, 0, 8, 0, 1, 0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, value.toByte(), 0, 0, 0, 0, 0, 0)

    private fun u8(b: ByteArray, at: Int): Int = b[at].toInt() and 0xFF

    private fun u16be(b: ByteArray, at: Int): Int = (u8(b, at) shl 8) or u8(b, at + 1)

    private fun u32be(b: ByteArray, at: Int): Int =
        (u8(b, at) shl 24) or (u8(b, at + 1) shl 16) or (u8(b, at + 2) shl 8) or u8(b, at + 3)

    private fun u32le(b: ByteArray, at: Int): Int =
        u8(b, at) or (u8(b, at + 1) shl 8) or (u8(b, at + 2) shl 16) or (u8(b, at + 3) shl 24)

    private fun be32(v: Int): ByteArray =
        byteArrayOf((v ushr 24).toByte(), (v ushr 16).toByte(), (v ushr 8).toByte(), v.toByte())

    private fun le32(v: Int): ByteArray =
        byteArrayOf(v.toByte(), (v ushr 8).toByte(), (v ushr 16).toByte(), (v ushr 24).toByte())

    private fun ascii(b: ByteArray, at: Int, length: Int): String {
        if (at < 0 || at + length > b.size) throw IndexOutOfBoundsException()
        return String(b, at, length, Charsets.ISO_8859_1)
    }

    private fun startsWith(b: ByteArray, at: Int, end: Int, prefix: String): Boolean =
        end - at >= prefix.length && ascii(b, at, prefix.length) == prefix

    private const val JFIF_HEADER = 14       // identifier, version, units, density, thumb size
    private const val MAX_PARTS = 65_536     // cap on JPEG segments
    private const val VP8X_EXIF = 0x08       // bit in the VP8X flags byte
    private const val VP8X_XMP = 0x04
    private const val WEBP_FRAME_HEADER = 16 // fixed fields ahead of a frame's chunks

    private const val EXIF_HEADER = "Exif\u0000\u0000"

    private val PNG_KEEPS = setOf(
        "IHDR", "PLTE", "IDAT", "IEND", "tRNS", "cHRM", "gAMA", "iCCP", "sBIT", "sRGB", "cICP",
        "mDCv", "cLLi", "bKGD", "hIST", "pHYs", "sPLT", "acTL", "fcTL", "fdAT", "oFFs", "sCAL",
    )
    private val WEBP_KEEPS = setOf("VP8 ", "VP8L", "VP8X", "ALPH", "ANIM", "ANMF", "ICCP")
    private val WEBP_FRAME_KEEPS = setOf("ALPH", "VP8 ", "VP8L")
}
