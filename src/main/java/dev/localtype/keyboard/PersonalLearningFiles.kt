/*
 * Names the files a personal learner may leave beside its base file and cleans them up. held
 * reports whether any trace exists, deleteLeftovers removes everything but the live file, and
 * quarantine renames sources to damaged names. damaged matches by prefix and marker, so it finds
 * quarantined names made from any source. For example, base "words" with stamp 42 yields
 * "words.damaged-42" and "words.bak.damaged-42".
 */
package dev.localtype.keyboard

import java.io.File

/**
 * The on-disk shape of one personal learner: the live file, its .bak and .new
 * siblings, a .tmp file, and the damaged files a corrupt load is quarantined
 * into.
 */
object PersonalLearningFiles {
    private const val DAMAGED = ".damaged-"

    /**
     * The live file and its .bak and .new siblings.
     */
    fun sources(base: File): List<File> =
        listOf(base, File(base.path + ".bak"), File(base.path + ".new"))

    /** Quarantined files of [base], sorted by name. */
    fun damaged(base: File): List<File> = base.parentFile
        ?.listFiles { candidate ->
            candidate.name.startsWith(base.name + ".") && candidate.name.contains(DAMAGED)
        }
        ?.sortedBy { it.name }
        .orEmpty()

    /**
     * Every file besides the live one that can still hold the learner's bytes.
     */
    private fun leftovers(base: File): List<File> =
        sources(base).drop(1) + File(base.path + ".tmp") + damaged(base)

    /**
     * True when either the live file or any leftover exists.
     */
    fun held(base: File): Boolean =
        base.exists() || leftovers(base).any(File::exists)

    /** Deletes every leftover; false when any of them could not be deleted. */
    fun deleteLeftovers(base: File): Boolean {
        var deleted = true
        // The loop continues after a failed delete, so one stuck file does not keep the others.
        leftovers(base).forEach { file ->
            if (file.exists() && !file.delete()) deleted = false
        }
        return deleted
    }

    /**
     * Drops earlier quarantines, then renames every existing source to a
     * damaged name carrying [stamp]. Returns false when any rename failed.
     */
    fun quarantine(base: File, stamp: Long): Boolean {
        // Removing old quarantines first leaves only one stamp's damaged set at a time. Failed
        // deletes here do not affect the returned value.
        damaged(base).forEach(File::delete)
        var recovered = true
        sources(base).filter(File::exists).forEach { file ->
            val parked = File(base.parentFile, "${file.name}$DAMAGED$stamp")
            if (!file.renameTo(parked)) recovered = false
        }
        return recovered
    }
}
