package dev.localtype.keyboard

object ContextualContractions {
    const val CONTEXT_MS = 10_000L
    const val OFFER_MS = 5_000L
    const val VERSION = "its-context-v1"

    data class Anchor(
        val identity: RecentWordCorrection.Identity,
        val original: String,
        val context: String,
        val start: Int,
        val createdAt: Long,
        val contextComplete: Boolean,
    )

    data class Offer(
        val anchor: Anchor,
        val replacement: String,
        val delimiter: String,
        val automatic: Boolean,
    )

    /**
     * Records a verified "its"/"Its" just committed at the end of the text, unless the text before it
     * contains quote or code-like characters or the word is glued to the preceding text.
     */
    fun remember(
        identity: RecentWordCorrection.Identity,
        snapshot: VerifiedWordTransaction.Snapshot,
        original: String,
        now: Long,
        verifiedOwn: Boolean = false,
    ): Anchor? {
        if (!verifiedOwn || original !in setOf("its", "Its")) return null
        if (!snapshot.selection.collapsed || snapshot.after.isNotEmpty() ||
            !snapshot.before.endsWith("$original ")
        ) return null
        val context = snapshot.before.dropLast(original.length + 1)
        if (context.any { it in "\"“”‘’'`:=/@#_\\" }) return null
        /**
         * A non-space last character means the word is glued to earlier text. An empty context
         * passes this check.
         */
        if (context.lastOrNull()?.isWhitespace() == false) return null
        /**
         * The anchor starts at the word itself. With before "so its " and the cursor at 7, start
         * is 7 - 3 - 1 = 3.
         */
        val start = snapshot.selection.end - original.length - 1
        return Anchor(
            identity = identity,
            original = original,
            context = context,
            start = start,
            createdAt = now,
            contextComplete = snapshot.beforeComplete,
        ).takeIf { start >= 0 }
    }

    /**
     * Offers "it's" when the remembered anchor is directly followed by one of the trigger words within
     * [CONTEXT_MS]; the offer is automatic only for "been" at a sentence start with complete context.
     */
    fun propose(
        anchor: Anchor?,
        identity: RecentWordCorrection.Identity,
        snapshot: VerifiedWordTransaction.Snapshot,
        follower: String,
        verifiedFollower: Boolean,
        ownPrevious: String?,
        now: Long,
    ): Offer? {
        val active = anchor ?: return null
        // A negative age, from a clock going backwards, also rejects the anchor.
        if (!verifiedFollower || ownPrevious != "its" || identity != active.identity ||
            now - active.createdAt !in 0L..CONTEXT_MS ||
            follower !in setOf("been", "a", "an", "not")
        ) return null
        if (!snapshot.selection.collapsed || snapshot.after.isNotEmpty()) return null
        val delimiter = " $follower "
        // The text must be exactly the anchor plus the delimiter, so any edit since then voids the
        // offer. For example, start 3 + 3 + " been " (6) puts the cursor at 12.
        if (snapshot.before != active.context + active.original + delimiter ||
            snapshot.selection.end != active.start + active.original.length + delimiter.length
        ) return null
        // A sentence start here means an empty or blank context, a line break, or a preceding . !
        // or ? once trailing spaces are trimmed.
        val fresh = active.context.isBlank() || active.context.endsWith('\n') ||
            active.context.trimEnd().lastOrNull() in setOf('.', '!', '?')
        return Offer(
            anchor = active,
            replacement = if (active.original == "Its") "It's" else "it's",
            delimiter = delimiter,
            automatic = follower == "been" && fresh && active.contextComplete,
        )
    }
}
