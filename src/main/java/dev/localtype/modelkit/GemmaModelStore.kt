package dev.localtype.modelkit

import java.io.File
import java.io.IOException
import java.nio.file.Files

/**
 * The downloaded model in [directory]: the verified file, and the partial file a download
 * writes and resumes until it is verified and moved into place.
 */
class GemmaModelStore(val directory: File, val pinned: PinnedModel = GemmaArtifact.MODEL) {
    val model: File get() = File(directory, pinned.fileName)

    val partial: File get() = File(directory, "${pinned.fileName}.partial")

    /** Only a verified download is moved to [model]. */
    val isInstalled: Boolean get() = model.isFile && model.length() > 0L

    /** The model or its NPU attempt marker; a partial download is counted apart. */
    fun hasModelFiles(): Boolean = model.exists() || marker().exists()

    @Throws(IOException::class)
    fun remove() {
        listOf(model, partial, marker()).forEach { file ->
            Files.deleteIfExists(file.toPath())
            if (file.exists()) throw IOException("Some model files could not be removed. Try again.")
        }
    }

    private fun marker() = File(directory, "${model.name}.npu-attempt")
}
