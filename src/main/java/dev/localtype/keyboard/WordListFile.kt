package dev.localtype.keyboard

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipInputStream

/** Reads a word list, unpacking it when it arrives as a ZIP. */
object WordListFile {
    // Archive entries examined before giving up.
    private const val MAX_ENTRIES = 16

    sealed interface Read {
        data class Text(val text: String) : Read

        /** Too big to be a word list — refuse rather than read it into memory. */
        data object TooLarge : Read

        /** Not readable text, nor a ZIP holding a text entry. */
        data object Unreadable : Read
    }

    fun read(stream: InputStream): Read = try {
        val bytes = bounded(stream) ?: return Read.TooLarge
        if (bytes.isZip()) unzip(bytes) else text(bytes)
    } catch (e: IOException) {
        Read.Unreadable
    } catch (e: IllegalArgumentException) {
        Read.Unreadable
    }

    private fun bounded(stream: InputStream): ByteArray? {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(8 * 1024)
        while (true) {
            val read = stream.read(buffer)
            if (read < 0) break
            out.write(buffer, 0, read)
            // Checked after each write, so up to 1 MiB plus one buffer may be held before
            // refusing; exactly 1 MiB is accepted.
            if (out.size() > 1024 * 1024) return null
        }
        return out.toByteArray()
    }

    /** Checks for the ZIP local-file-header signature. */
    private fun ByteArray.isZip(): Boolean =
        size >= 4 && this[0] == 'P'.code.toByte() && this[1] == 'K'.code.toByte() &&
            this[2] == 3.toByte() && this[3] == 4.toByte()

    private fun unzip(bytes: ByteArray): Read =
        ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
            // Bound the decompressed entry itself: a compressed entry's header can claim any size.
            repeat(MAX_ENTRIES) {
                // Reading zip yields only the current entry's bytes and stops at its end.
                val entry = zip.nextEntry ?: return Read.Unreadable
                // The first .txt file among the first MAX_ENTRIES entries is used; the rest are
                // skipped.
                if (!entry.isDirectory && entry.name.endsWith(".txt", ignoreCase = true)) {
                    val body = bounded(zip) ?: return Read.TooLarge
                    return text(body)
                }
            }
            Read.Unreadable
        }

    private fun text(bytes: ByteArray): Read {
        // A NUL byte means binary data, not a text word list.
        if (0.toByte() in bytes) return Read.Unreadable
        // Malformed UTF-8 is replaced, not rejected.
        return Read.Text(String(bytes, Charsets.UTF_8))
    }
}
