package dev.localtype.keyboard

/**
 * Recent copies: what was copied through the keyboard's copy key, kept for
 * an hour, or until the clipboard goes empty while it still holds that copy.
 * Pure rules and no clocks of their own: every time is a parameter, so the
 * whole lifecycle is testable off-device. Per launch only; nothing
 * persists.
 */
class RecentCopies {
    private var copies = listOf<Copy>()

    /**
     * Whatever the clipboard holds right now, when this came from the copy
     * key. Null once something else was copied outside the app.
     */
    private var onClipboard: String? = null

    /** Record a fresh copy, topmost, falling out of the list last. */
    fun copied(text: String, now: Long) {
        copies = (listOf(Copy(text, now)) + live(now).filter { it.text != text }).take(MAX)
        onClipboard = text
    }

    /**
     * Something else was copied from outside the app, so the clipboard no
     * longer holds a copy-key copy.
     */
    fun skipped() {
        onClipboard = null
    }

    /**
     * The clipboard just went empty. If it held a copy-key copy, the item
     * goes with it; otherwise nothing changes.
     */
    fun cleared() {
        val held = onClipboard ?: return
        copies = copies.filter { it.text != held }
        onClipboard = null
    }

    /** Drop anything past its hour. */
    fun prune(now: Long) {
        // Only rebuild the list when something has actually expired.
        if (copies.isNotEmpty() && copies.any { !it.isLive(now) }) copies = live(now)
    }

    /** What can be offered right now, pruned as of this moment. */
    fun items(now: Long): List<String> {
        prune(now)
        return copies.map { it.text }
    }

    /**
     * Milliseconds until the oldest item expires, never negative, or null
     * when nothing is being kept.
     */
    fun nextExpiryIn(now: Long): Long? = copies.minOfOrNull {
        (it.copiedAt + MAX_AGE_MS - now).coerceAtLeast(0)
    }

    private class Copy(val text: String, val copiedAt: Long)

    private fun Copy.isLive(now: Long) = now - copiedAt < MAX_AGE_MS

    private fun live(now: Long) = copies.filter { it.isLive(now) }

    companion object {
        /** How many copies can be offered at once. */
        const val MAX = 10

        /** How long a copy stays available: one hour. */
        const val MAX_AGE_MS = 60L * 60L * 1000L

        /**
         * Whether a clipboard change is allowed to become an offerable
         * copy. Items flagged sensitive and anything copied in a private
         * field are never kept, and the text must fit SavedTexts' limits.
         */
        fun keeps(text: String?, flaggedSensitive: Boolean, privateField: Boolean): Boolean =
            !flaggedSensitive && !privateField && text != null && SavedTexts.fits(text)
    }
}
