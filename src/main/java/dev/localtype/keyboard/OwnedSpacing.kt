/*
 * Watches short runs of text typed at the end of a field and turns them into
 * SmallAccommodations.Offer spacing corrections. The runs start after "(", "word,", "word.",
 * "word!" or "word?", or a spaced ":" or ";". opened, commaTyped, dotTyped, punctuationTyped and
 * openingApplied each record a Run holding the prose context and where the run starts. appended
 * then grows the run's tail one letter or space at a time. completed, closing, missingCommaSpace
 * and dotSpace consume a run and return an offer when the tail holds exactly the expected finished
 * word. A run counts only while the identity matches, it is at most 10,000 old, and the text
 * before the cursor still equals its context plus its text.
 */
package dev.localtype.keyboard

internal class OwnedSpacing {
    private var parenthesis: Run? = null
    private var comma: Run? = null
    /**
     * Each slot holds at most one pending run, and slots are replaced independently, so a comma
     * run and a parenthesis run can be pending together.
     */
    private var dot: Run? = null
    private var boundary: Run? = null

    // True when the boundary run follows ':' or ';' and expects a space before the next word.
    private var spacedBoundary = false

    /**
     * True while any run is pending, which lets callers skip the tracking calls when nothing is
     * being watched.
     */
    val active: Boolean
        get() = parenthesis != null || comma != null || dot != null || boundary != null

    fun reset() {
        parenthesis = null
        comma = null
        dot = null
        boundary = null
    }

    fun opened(
        identity: RecentWordCorrection.Identity,
        s: VerifiedWordTransaction.Snapshot,
        now: Long,
    ) {
        reset()
        // Only a '(' just typed at the very end of the field starts a run; the context is what
        // precedes it.
        if (!end(s) || !s.before.endsWith('(')) return
        val context = s.before.dropLast(1)
        if (!proseContext(context)) return
        // The run starts at the '(' itself, one before the cursor.
        parenthesis = Run(identity, context, s.selection.end - 1, now, "(")
    }

    fun commaTyped(
        identity: RecentWordCorrection.Identity,
        s: VerifiedWordTransaction.Snapshot,
        word: String,
        now: Long,
        verifiedOrdinary: Boolean,
    ) {
        comma = null
        // For "it," the run initial is "it," and starts at the first letter of "it".
        if (!verifiedOrdinary || !(ordinary matches word)) return
        if (!end(s) || !s.before.endsWith("$word,")) return
        val context = s.before.dropLast(word.length + 1)
        if (!proseContext(context)) return
        comma = Run(identity, context, s.selection.end - word.length - 1, now, "$word,")
    }

    fun dotTyped(
        identity: RecentWordCorrection.Identity,
        s: VerifiedWordTransaction.Snapshot,
        word: String,
        now: Long,
        verifiedOrdinary: Boolean,
    ) {
        dot = null
        // Single-letter words are refused here, and again in dotSpace, so initials such as "A." do
        // not start a run.
        if (!verifiedOrdinary || !(ordinary matches word) || word.length < 2) return
        if (!end(s) || !s.before.endsWith("$word.")) return
        val context = s.before.dropLast(word.length + 1)
        if (!proseContext(context)) return
        dot = Run(identity, context, s.selection.end - word.length - 1, now, "$word.")
    }

    /**
     * Receives each single insertion and extends every pending run that it keeps valid; any run it
     * cannot extend is dropped, and allowed false drops them all.
     */
    fun appended(
        identity: RecentWordCorrection.Identity,
        before: String?,
        text: String,
        now: Long,
        allowed: Boolean,
    ) {
        if (!allowed) return reset()
        parenthesis = appendedExtend(identity, now, before, text, parenthesis, multiWord = true)
        comma = appendedExtend(identity, now, before, text, comma, multiWord = false)
        dot = appendedExtend(identity, now, before, text, dot, multiWord = false)
        val run = boundary
        // A boundary tail must keep matching its pattern after each character, for example " you"
        // then " you " after "note :", or "Then " after "done!".
        val next = if (run != null) {
            val tail = run.tail + text
            if (valid(run, identity, now) &&
                before == run.before &&
                text.length == 1 &&
                run.text.length < MAX_RUN &&
                (if (spacedBoundary) spacedTail else unspacedTail).matches(tail)
            ) {
                run.apply { this.tail = tail }
            } else null
        } else null
        boundary = next
    }

    /**
     * Adds a letter or space to the run's tail, or returns null so the caller drops the run.
     * Single-word runs (comma, dot) accept a space only after at least one letter and take no
     * second space, while multi-word runs also accept a leading space. A doubled space is refused
     * in both.
     */
    private fun appendedExtend(
        identity: RecentWordCorrection.Identity,
        now: Long,
        before: String?,
        text: String,
        previous: Run?,
        multiWord: Boolean,
    ): Run? {
        val run = previous ?: return null
        val editable = valid(run, identity, now) &&
            before == run.before &&
            text.length == 1 &&
            (text[0] in 'a'..'z' || text[0] in 'A'..'Z' || text == " ") &&
            (text != " " || ((multiWord || run.tail.isNotEmpty()) && !run.tail.endsWith(' '))) &&
            run.text.length < MAX_RUN &&
            (multiWord || !run.tail.contains(' '))
        if (!editable) return null
        run.tail += text
        return run
    }

    /**
     * Starts a boundary run for ':' and ';' only when a recent anchor shows a prose word followed
     * by a space before the mark, as in "note :", and for '!' and '?' when the mark directly
     * follows the word.
     */
    fun punctuationTyped(
        identity: RecentWordCorrection.Identity,
        s: VerifiedWordTransaction.Snapshot,
        word: String,
        punctuation: String,
        now: Long,
        verifiedOrdinary: Boolean,
        anchor: SmallAccommodations.Anchor? = null,
    ) {
        boundary = null
        if (!end(s) || punctuation !in setOf(":", ";", "!", "?")) return
        val run = when (punctuation) {
            ":", ";" -> {
                if (anchor == null || anchor.identity != identity) return
                val age = now - anchor.createdAt
                if (age < 0L || age > 10_000L || !anchor.contextComplete ||
                    !proseWord(anchor.original) || !verifiedOrdinary
                ) {
                    return
                }
                // A colon counts only after one of the introducer words, so "time :" is ignored
                // while "note :" is tracked.
                if (punctuation == ":" && anchor.original.lowercase() !in colonIntroducers) return
                Run(
                    identity,
                    anchor.context,
                    anchor.start,
                    now,
                    "${anchor.original} $punctuation",
                )
            }
            else -> {
                // Words that often carry '!' or '?' as part of a name are excluded so their
                // punctuation is not spaced out.
                if (!verifiedOrdinary || !proseWord(word) || word.lowercase() in punctuatedNames ||
                    !s.before.endsWith("$word$punctuation")
                ) {
                    return
                }
                val context = s.before.dropLast(word.length + 1)
                Run(identity, context, s.selection.end - word.length - 1, now, "$word$punctuation")
            }
        }
        // The anchor-built run must line up exactly with the current text; if the anchor's context
        // plus "note :" differs from the text before the cursor, nothing is tracked.
        if (!proseContext(run.context) ||
            s.before != run.before ||
            s.selection.end != run.start + run.text.length
        ) {
            return
        }
        // This is assigned only together with boundary, so its value always matches the current
        // boundary run.
        spacedBoundary = punctuation in setOf(":", ";")
        boundary = run
    }

    /**
     * Called when a word is finished. It consumes the boundary run in every case, and it clears
     * the parenthesis run only when it offers the parenthesis correction.
     */
    fun completed(
        identity: RecentWordCorrection.Identity,
        s: VerifiedWordTransaction.Snapshot,
        word: String,
        now: Long,
        verifiedOrdinary: Boolean,
    ): SmallAccommodations.Offer? {
        val boundary = boundary.also { this.boundary = null }
        if (!verifiedOrdinary || !proseWord(word)) return null
        // With "( word " typed, the offer replaces "( word" with "(word" and keeps the trailing
        // space as the delimiter.
        parenthesis?.takeIf { matches(it, identity, s, now) && it.tail == " $word " }?.let {
            parenthesis = null
            return SmallAccommodations.Offer(
                "( $word",
                "($word",
                " ",
                it.context,
                it.start,
                SmallAccommodations.Kind.OPENING_PARENTHESIS,
            )
        }
        // Spaced runs need " word " with a lowercase clause starter, as in "note : you " becoming
        // "note: you". Unspaced runs need a capitalised word, as in "done!Then " becoming "done!
        // Then".
        boundary?.takeIf { matches(it, identity, s, now) && it.tail == "${if (spacedBoundary) " " else ""}$word " }?.let { run ->
            if ((!spacedBoundary && !word.first().isUpperCase()) ||
                (spacedBoundary && (!word.first().isLowerCase() || word !in clauseStarters))
            ) {
                return null
            }
            return SmallAccommodations.Offer(
                run.text.dropLast(1),
                run.initial.replace(" ", "") + " " + word,
                " ",
                run.context,
                run.start,
                if (spacedBoundary) SmallAccommodations.Kind.COLON_SEMICOLON else SmallAccommodations.Kind.SENTENCE_SPACE,
            )
        }
        return null
    }

    /**
     * After the opening fix is applied, a new parenthesis run starts with tail "word ". This lets
     * closing later notice a space before ')'.
     */
    fun openingApplied(
        identity: RecentWordCorrection.Identity,
        offer: SmallAccommodations.Offer,
        s: VerifiedWordTransaction.Snapshot,
        now: Long,
    ) {
        if (offer.kind != SmallAccommodations.Kind.OPENING_PARENTHESIS || !end(s) ||
            s.before != offer.context + offer.replacement + offer.delimiter ||
            s.selection.end != offer.start + offer.replacement.length + offer.delimiter.length
        ) {
            return
        }
        val word = offer.replacement.removePrefix("(")
        if (!proseWord(word) || offer.original != "( $word" || offer.delimiter != " ") return
        parenthesis = Run(identity, offer.context, offer.start, now, "(", "$word ")
    }

    /**
     * Called as ')' is about to follow the run. For tail "big dog " it offers to replace "dog "
     * with "dog", with ")" as delimiter, removing the space before the parenthesis.
     */
    fun closing(
        identity: RecentWordCorrection.Identity,
        s: VerifiedWordTransaction.Snapshot,
        now: Long,
        ordinaryWord: (String) -> Boolean,
    ): SmallAccommodations.Offer? {
        val run = parenthesis
        reset()
        if (run == null || !matches(run, identity, s, now) || !run.tail.endsWith(' ')) return null
        // Every word in the tail must pass both the local pattern and the caller's check, or no
        // offer is made.
        val words = run.tail.dropLast(1).split(' ').takeIf { it.isNotEmpty() } ?: return null
        if (words.any { word -> !(ordinary matches word && ordinaryWord(word)) }) return null
        val word = words.last()
        // The offer covers the last word and its trailing space, which sit immediately before the
        // cursor.
        val context = s.before.dropLast(word.length + 1)
        return SmallAccommodations.Offer(
            "$word ",
            word,
            ")",
            context,
            s.selection.end - word.length - 1,
            SmallAccommodations.Kind.PARENTHESIS,
        )
    }

    /**
     * Consumes the comma run. For "it,was " it offers replacing "it,was" with "it, was", keeping
     * the typed space.
     */
    fun missingCommaSpace(
        identity: RecentWordCorrection.Identity,
        s: VerifiedWordTransaction.Snapshot,
        word: String,
        now: Long,
        verifiedOrdinary: Boolean,
    ) = comma.also { comma = null }?.takeIf {
        verifiedOrdinary && ordinary matches word && matches(it, identity, s, now) && it.tail == "$word "
    }?.let {
        SmallAccommodations.Offer(
            "${it.initial}$word",
            "${it.initial} $word",
            " ",
            it.context,
            it.start,
            SmallAccommodations.Kind.COMMA_SPACE,
        )
    }

    /**
     * Consumes the dot run. Address endings such as "com" are refused, and the words callback must
     * approve the pair.
     */
    fun dotSpace(
        identity: RecentWordCorrection.Identity,
        s: VerifiedWordTransaction.Snapshot,
        word: String,
        now: Long,
        words: (String, String) -> Boolean,
    ) = dot.also { dot = null }?.takeIf {
        ordinary matches word && word.length >= 2 && matches(it, identity, s, now) && it.tail == "$word "
    }?.takeIf {
        val previous = it.initial.dropLast(1)
        word.lowercase() !in addressEndings && words(previous, word)
    }?.let {
        val previous = it.initial.dropLast(1)
        // "end.Then" becomes "end. Then", while a lowercase follower such as "end.then" becomes
        // "end then" with the dot dropped.
        SmallAccommodations.Offer(
            it.initial + word,
            if (word[0].isUpperCase()) "$previous. $word" else "$previous $word",
            " ",
            it.context,
            it.start,
            SmallAccommodations.Kind.DOT_SPACE,
        )
    }

    /**
     * The run is still live and sits exactly at the field's end, unchanged since it was recorded.
     */
    private fun matches(
        run: Run,
        identity: RecentWordCorrection.Identity,
        s: VerifiedWordTransaction.Snapshot,
        now: Long,
    ) = valid(run, identity, now) &&
        end(s) &&
        s.before == run.before &&
        s.selection.end == run.start + run.text.length

    /**
     * The age check rejects runs created later than now and runs older than 10,000.
     */
    private fun valid(run: Run, identity: RecentWordCorrection.Identity, now: Long) =
        identity == run.identity && now - run.createdAt in 0L..10_000L

    /**
     * Requires the whole text before the cursor to be known, no selection, the cursor at its end,
     * and nothing after it.
     */
    private fun end(s: VerifiedWordTransaction.Snapshot) =
        s.beforeComplete && s.selection.collapsed && s.selection.end == s.before.length && s.after.isEmpty()

    private fun proseContext(context: String): Boolean = (context.isEmpty() || context.last().isWhitespace()) && context.none { it in "\"“”‘’'`:=/@#_\\()[]{}" }

    /**
     * Positions are offsets in the field; before equals the full expected text up to the cursor
     * while the run is valid.
     */
    private data class Run(
        val identity: RecentWordCorrection.Identity,
        val context: String,
        val start: Int,
        val createdAt: Long,
        val initial: String,
        var tail: String = "",
    ) {
        val text: String get() = initial + tail
        val before: String get() = context + text
    }

    companion object {
        /**
         * Caps the run's text length; once reached, appended stops extending and drops the run.
         */
        private const val MAX_RUN = 96
        /**
         * Whole-word match: an optional capital then 1 to 31 lowercase letters, or one capital
         * alone; "Hello" and "I" pass, "HELLO" does not.
         */
        private val ordinary = Regex("(?:[A-Z]?[a-z]{1,31}|[A-Z])")
        /**
         * A spaced boundary tail is a space, then optionally letters and one more space.
         */
        private val spacedTail = Regex(" (?:[a-zA-Z]+ ?)?")
        private val unspacedTail = Regex("[a-zA-Z]+ ?")
        private val colonIntroducers = setOf("note", "remember", "reminder", "warning", "tip")
        private val clauseStarters = setOf(
            "bring", "please", "remember", "meet", "come", "leave", "send", "take", "check", "keep",
            "call", "wait", "tell", "ask", "make", "try", "you", "they", "this", "that", "there", "then", "the",
        )
        private val punctuatedNames = setOf("yahoo", "panic", "jeopardy", "wham", "pink")
        private val abbreviations = setOf("fig", "ref", "vol", "est", "etc")
        val addressEndings = setOf(
            "com", "org", "net", "edu", "gov", "mil", "int", "io", "co", "uk", "ca", "de",
            "fr", "au", "nz", "eu", "jp", "app", "dev", "ai", "tv", "info", "biz", "xyz",
            "ly", "gg", "fm", "social", "online", "site",
        )
        /**
         * Prose words need at least three letters in the ordinary shape and must not be one of the
         * listed abbreviations.
         */
        private fun proseWord(word: String) = word.length >= 3 && ordinary matches word && word.lowercase() !in abbreviations
    }
}
