package dev.localtype.modelkit

import android.content.Context

import java.io.File

/**
 * Resolves the model file the engine may load. An import wins over the
 * downloaded pinned model.
 */
class GemmaModelFiles(private val context: Context) {

    /**
     * noBackupFilesDir keeps multi-gigabyte models out of Android auto backup.
     */
    val directory: File get() = File(context.noBackupFilesDir, "models")

    val imported: File get() = File(directory, IMPORTED_FILE_NAME)

    /** Holds the original name of the imported file. */
    val importedName: File get() = File(directory, "keyboard-gemma.litertlm.name")

    val downloaded: GemmaModelStore get() = GemmaModelStore(directory)

    fun active(): File? {
        migrateLegacy()
        return when {
            // A zero-length import is ignored, so the downloaded model is used instead.
            imported.isFile && imported.length() > 0L -> imported
            downloaded.isInstalled -> downloaded.model
            else -> null
        }
    }

    fun activeName(): String? {
        val active = active() ?: return null
        return when (active) {
            // A missing or blank name file falls back to the fixed import name, which never marks
            // an accelerator build.
            imported -> importedName.takeIf { it.isFile }?.readText()?.trim()?.takeIf { it.isNotEmpty() } ?: imported.name
            else -> downloaded.model.name
        }
    }

    fun npuAttemptMarker(model: File): File = File(directory, "${model.name}.npu-attempt")

    /** Moves an import from the old location in filesDir into [directory]. */
    private fun migrateLegacy() {
        val legacy = File(context.filesDir, IMPORTED_FILE_NAME)
        if (legacy.isFile && !imported.isFile) {
            directory.mkdirs()
            // If the rename fails, the legacy copy is deleted instead of being retried on every
            // call.
            if (!legacy.renameTo(imported)) legacy.delete()
        }
    }

    companion object {
        const val IMPORTED_FILE_NAME = "keyboard-gemma.litertlm"
    }
}
