/*
 * Builds small PNG, JPEG, WebP and GIF files byte by byte and checks what ImageMetadata.strip
 * returns for each: the format, the number of removals and the exact bytes left. Helpers write
 * integers big- or little-endian and frame PNG chunks with their CRC, so each expected output is
 * built the same way as its input and compared whole. The orientation comes back as a TIFF block
 * from ImageMetadata.orientationTiff, while text, comments and XMP are dropped. A PNG whose chunks
 * are out of order is refused.
 */
package dev.localtype.keyboard

import java.util.zip.CRC32
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class ImageMetadataTest {
    /**
     * Each Int keeps only its low 8 bits, so 0x89 becomes the byte -119 and 256 would wrap to 0.
     */
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }
    /**
     * Most significant byte first, as PNG lengths and CRCs are written; be32(13) gives 0, 0, 0,
     * 13.
     */
    private fun be32(v: Int) = bytes(v ushr 24, v ushr 16, v ushr 8, v)
    /**
     * Least significant byte first, as RIFF sizes are written; le32(10) gives 10, 0, 0, 0.
     */
    private fun le32(v: Int) = bytes(v, v ushr 8, v ushr 16, v ushr 24)
    /**
     * ISO-8859-1 turns each char below 256 into exactly one byte, so tags keep their length and a
     * NUL char becomes a zero byte.
     */
    private fun ascii(s: String) = s.toByteArray(Charsets.ISO_8859_1)

    private fun pngChunk(type: String, data: ByteArray): ByteArray {
        // The CRC32 covers the type and then the data, but not the length; toInt keeps the low 32
        // bits of the Long value.
        val crc = CRC32().apply { update(ascii(type)); update(data) }.value.toInt()
        // The layout is length, type, data, CRC, so the empty IEND comes out as 12 bytes.
        return be32(data.size) + ascii(type) + data + be32(crc)
    }

    /**
     * The fixed eight-byte signature that opens every PNG file.
     */
    private val signature = bytes(0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)
    private val ihdr = pngChunk("IHDR", bytes(0, 0, 0, 1, 0, 0, 0, 1, 8, 0, 0, 0, 0))
    private val idat = pngChunk("IDAT", bytes(0x78, 0x9C, 0x63, 0, 0, 0, 1, 0, 1))
    private val iend = pngChunk("IEND", ByteArray(0))

    /**
     * The cast fails the test with a ClassCastException when strip refuses an input it should
     * clean.
     */
    private fun cleaned(input: ByteArray) = ImageMetadata.strip(input) as ImageMetadata.Cleaned

    @Test
    fun pngTextChunksAreDroppedAndTheOrientationMovesBeforeTheData() {
        // One extra zero byte follows the TIFF block, but the expected eXIf holds the block alone,
        // so strip must write a fresh chunk and not copy the old one.
        val exif = ImageMetadata.orientationTiff(6) + bytes(0)
        val out = cleaned(signature + ihdr + pngChunk("tEXt", ascii("Author\u0000me")) + pngChunk("eXIf", exif) + idat + iend)
        assertEquals(ImageMetadata.Format.PNG, out.format)
        // Two removals although only tEXt disappears outright; the eXIf that comes back is
        // rebuilt.
        assertEquals(2, out.removed)
        // The rebuilt eXIf stays between IHDR and IDAT, and pngChunk recomputes its length and CRC
        // for the shorter data.
        assertArrayEquals(signature + ihdr + pngChunk("eXIf", ImageMetadata.orientationTiff(6)) + idat + iend, out.bytes)
    }

    @Test
    fun aPngThatDoesNotOpenWithItsHeaderIsRefused() {
        // IDAT comes before IHDR here, and strip answers with Refused MALFORMED instead of
        // reordering or cleaning.
        assertEquals(
            ImageMetadata.Refused(ImageMetadata.Reason.MALFORMED),
            ImageMetadata.strip(signature + idat + ihdr + iend),
        )
    }

    @Test
    fun jpegKeepsJfifAndLosesExifAndCommentsButNotItsOrientation() {
        val soi = bytes(0xFF, 0xD8)
        // The APP0 length of 16 counts its two length bytes, the five bytes of the JFIF tag and
        // nine more.
        val app0 = bytes(0xFF, 0xE0, 0, 16) + ascii("JFIF\u0000") + bytes(1, 1, 0, 0, 1, 0, 1, 0, 0)
        val tiff = ImageMetadata.orientationTiff(3) + bytes(0)
        // The length is 2 length bytes + 6 for the Exif tag + the TIFF block, hence 8 + tiff.size;
        // it fits in the low byte only while the block is under 248 bytes.
        val app1 = bytes(0xFF, 0xE1, 0, 8 + tiff.size) + ascii("Exif\u0000\u0000") + tiff
        // A COM segment whose length of 5 is its 2 length bytes plus the three text bytes.
        val comment = bytes(0xFF, 0xFE, 0, 5) + ascii("hi!")
        // SOS with a length of 8 (2 + 6 header bytes), then two bytes of scan data and the EOI
        // marker.
        val scan = bytes(0xFF, 0xDA, 0, 8, 1, 1, 0, 0, 0x3F, 0, 0x12, 0x34, 0xFF, 0xD9)
        val out = cleaned(soi + app0 + app1 + comment + scan)
        val orientation = ImageMetadata.orientationTiff(3)
        // The expected APP1 carries the TIFF block without the trailing zero, so its length field
        // is one less than the input's.
        val app1Out = bytes(0xFF, 0xE1, 0, 8 + orientation.size) + ascii("Exif\u0000\u0000") + orientation
        // Two removals: the comment segment and the Exif that was rewritten.
        assertEquals(2, out.removed)
        assertArrayEquals(soi + app0 + app1Out + scan, out.bytes)
    }

    @Test
    fun webpLosesItsXmpChunk() {
        // A 'VP8 ' chunk: tag, little-endian size 10, then ten data bytes.
        val image = ascii("VP8 ") + le32(10) + ByteArray(10)
        // An XMP chunk of odd size 3, followed by a zero pad byte because RIFF keeps chunks at
        // even lengths.
        val xmp = ascii("XMP ") + le32(3) + ascii("<x>") + bytes(0)
        // The RIFF size counts the 4-byte WEBP tag plus the body, but not the RIFF tag or the size
        // field itself.
        fun riff(body: ByteArray) = ascii("RIFF") + le32(body.size + 4) + ascii("WEBP") + body
        val out = cleaned(riff(image + xmp))
        assertEquals(ImageMetadata.Format.WEBP, out.format)
        assertEquals(1, out.removed)
        // The RIFF size is rewritten smaller, since the 12 bytes of the XMP chunk (8 header, 3
        // data, 1 pad) are gone.
        assertArrayEquals(riff(image), out.bytes)
    }

    @Test
    fun gifLosesItsCommentExtension() {
        // The GIF89a tag, then a 7-byte logical screen descriptor.
        val header = ascii("GIF89a") + bytes(1, 0, 1, 0, 0, 0, 0)
        val image = bytes(0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x4C, 0x01, 0)
        // Comment extension: introducer 0x21, label 0xFE, one 3-byte sub-block and a zero
        // terminator; 0x3B is the trailer that ends the file.
        val out = cleaned(header + bytes(0x21, 0xFE, 3) + ascii("abc") + bytes(0) + image + bytes(0x3B))
        assertEquals(ImageMetadata.Format.GIF, out.format)
        // No removal count is checked here, only that the comment extension is gone and every
        // other byte is unchanged.
        assertArrayEquals(header + image + bytes(0x3B), out.bytes)
    }
}
