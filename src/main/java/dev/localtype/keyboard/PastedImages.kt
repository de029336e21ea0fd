/*
 * Reads a picked photo up to a byte limit and has ImageMetadata.strip remove its metadata. It then
 * writes the result through PastedImageCache and returns a content URI under an authority built
 * from the package name. clean drives this whole path and reports one of three Outcome types.
 * FileProvider.getUriForFile succeeds only if that authority matches a provider that covers the
 * cache folder.
 */
package dev.localtype.keyboard

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Turns a user-picked photo into a cleaned copy shared through FileProvider,
 * and owns the private cache directory that holds it.
 */
object PastedImages {

    /** The most source bytes read before anything is decoded. */
    const val MAX_BYTES = 20 * 1024 * 1024

    fun authority(context: Context): String = "${context.packageName}.pastedimages"

    fun cache(context: Context): PastedImageCache =
        PastedImageCache(File(context.cacheDir, PastedImageCache.FOLDER))

    /**
     * Strips the metadata from [source] and exposes the result for paste.
     *
     * [wanted] is asked once the clean bytes are in hand, before they are
     * written; when it answers false nothing is written.
     *
     * @param source the URI a picker delivered.
     * @return [Ready] with the exposed file and what the cleaning removed,
     *   [NotCleaned] when the source is too large or could not be cleaned, or
     *   [Failed] otherwise.
     */
    fun clean(
        context: Context,
        source: Uri,
        wanted: () -> Boolean = { true },
    ): Outcome {
        // read returns null both when an exception is thrown and when no stream opens, and either
        // case becomes Failed.
        val original = read(context, source) ?: return Failed
        // read stops once it has buffered more than MAX_BYTES. An oversized source therefore
        // arrives here truncated but still over the limit, and it is refused without being
        // decoded.
        if (original.size > MAX_BYTES) return NotCleaned
        val result = ImageMetadata.strip(original)
        if (result !is ImageMetadata.Cleaned) return NotCleaned
        // wanted is asked only after the cleaning, so a paste abandoned in the meantime leaves the
        // cached image untouched.
        if (!wanted()) return Failed
        // An IOException from write, or any exception from getUriForFile, becomes Failed.
        return runCatching {
            val file = cache(context).write(result.bytes, result.format.extension)
            val uri = FileProvider.getUriForFile(context, authority(context), file)
            Ready(uri, file, result.format.mime, result.removed)
        }.getOrElse { Failed }
    }

    private fun read(
        context: Context,
        source: Uri,
    ): ByteArray? = runCatching {
        context.contentResolver.openInputStream(source)?.use { stream ->
            val buffer = ByteArrayOutputStream()
            val chunk = ByteArray(65536)
            // The loop runs while the buffer holds at most MAX_BYTES, so it can overshoot by up to
            // one chunk. At exactly MAX_BYTES, one more 65536-byte read can follow, which still
            // fails the size check in clean.
            while (buffer.size() <= MAX_BYTES) {
                val read = stream.read(chunk)
                if (read < 0) break
                buffer.write(chunk, 0, read)
            }
            buffer.toByteArray()
        }
    }.getOrNull()

    sealed interface Outcome

    class Ready(
        val uri: Uri,
        val file: File,
        val mime: String,
        val removed: Int,
    ) : Outcome

    /** The source could not be read, the paste was no longer wanted, or the cleaned file could not be kept. */
    data object Failed : Outcome

    /** The source could not be cleaned, or is larger than [MAX_BYTES]. */
    data object NotCleaned : Outcome
}
