/*
 * Keeps at most one cleaned image on disk under a random name. write empties the folder before
 * adding a file. expire and dueIn let a caller delete files once they are an hour old and schedule
 * the next check. clear empties the folder outright. The companion lock serializes these calls
 * across every instance, so a write never interleaves with an expiry or a clear.
 */
package dev.localtype.keyboard

import java.io.File
import java.io.IOException
import java.util.UUID

/**
 * The private directory that holds the keyboard's cleaned photos.
 *
 * Every write clears the directory first, and [expire] drops anything older
 * than [MAX_AGE_MS], keyed on the file's own modification time.
 *
 * Every operation but [count] holds one lock shared by all instances.
 */
class PastedImageCache(
    private val folder: File,
) {

    /**
     * Clears the directory, then writes [bytes] to a fresh name and returns the
     * file. Writing through a sibling temp file renamed into place means a
     * failed write never leaves a partial image under the final name.
     */
    fun write(
        bytes: ByteArray,
        extension: String,
    ): File = synchronized(LOCK) {
        // Clearing first means only the newest image survives. When the folder does not exist yet,
        // listFiles returns null and nothing is cleared.
        clearFiles()
        folder.mkdirs()
        val target = File(folder, "image-${UUID.randomUUID()}.$extension")
        // The .part file sits in the same folder as the target, so renameTo only changes the name
        // within one directory.
        val temp = File(folder, "${target.name}.part")
        temp.writeBytes(bytes)
        if (!temp.renameTo(target)) {
            temp.delete()
            throw IOException("could not keep the cleaned image")
        }
        target
    }

    /**
     * Deletes every file whose age is [MAX_AGE_MS] or more at [now]; those
     * carrying a future timestamp are deleted too.
     */
    fun expire(now: Long): Unit = synchronized(LOCK) {
        folder.listFiles()?.forEach { file ->
            val age = now - file.lastModified()
            // For example, with now at 10_000_000 and a file modified at 6_400_000, the age is
            // 3_600_000, which equals MAX_AGE_MS, so the file is deleted.
            if (age >= MAX_AGE_MS || file.lastModified() > now) {
                file.delete()
            }
        }
    }

    /**
     * The milliseconds until the oldest kept file reaches [MAX_AGE_MS], or
     * null when nothing is kept.
     */
    fun dueIn(now: Long): Long? = synchronized(LOCK) {
        folder.listFiles()
            ?.minOfOrNull(File::lastModified)
            ?.let { (it + MAX_AGE_MS - now).coerceIn(0, MAX_AGE_MS) }
    }

    /**
     * Removes everything.
     */
    fun clear() = synchronized(LOCK) {
        clearFiles()
    }

    private fun clearFiles() {
        folder.listFiles()?.forEach(File::delete)
    }

    /**
     * This call reads the listing without the lock, so it can count a .part file or see a folder
     * partway through a clear.
     */
    fun count(): Int = folder.listFiles()?.size ?: 0

    companion object {
        /**
         * One hour in milliseconds.
         */
        const val MAX_AGE_MS = 60 * 60 * 1_000L
        const val FOLDER = "pasted_images"

        private val LOCK = Any()
    }
}
