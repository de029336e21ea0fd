/*
 * Builds suggestion-bar offers from the text around the caret: saved shortcuts, symbols, cleaned
 * links and domain completions. Each builder returns null when nothing fits, and an Offer says how
 * many characters behind the caret to replace and with what text. The helpers hostEndsAt,
 * wordEndsAt, takesAt, proseRun and run read the caret's surroundings and the selection to decide
 * where offers may be made.
 */
package dev.localtype.keyboard

/**
 * What the text behind the caret may expand into: saved shortcuts, symbols,
 * tidied links and remembered domains.
 */
object Expansions {
    /** Which read a run is given: what the field would expect, and so how little
     *  typed is worth a reading. */
    enum class Field { ADDRESS, MAIL, TEXT }

    /** What an expansion produces. */
    enum class Kind { SHORTCUT, DOMAIN, LINK, SYMBOL }

    /** An offer made where the caret sits: [label] is shown, [replace] characters
     *  behind the caret are replaced by [text], and [host] is the domain the offer
     *  names, if any. */
    data class Offer(
        val kind: Kind,
        val label: String,
        val replace: Int,
        val text: String,
        val host: String? = null,
    )

    /** Characters that may follow a finished host. */
    private const val CLOSERS = ")]}>\"'\u201D\u2019,;!?"

    /** Minimum typed host length in ordinary text. */
    private const val TEXT_CHARS = 3

    /** Minimum typed host length in an address field or after `://`. */
    private const val ADDRESS_CHARS = 2

    /** Minimum typed host length after `@`. */
    private const val MAIL_CHARS = 1

    /** Most of a long expansion the offer names, so the bar does not become the
     *  text it is offering. */
    const val LABEL_CHARS = 16

    /**
     * A shortcut the user is typing: the trigger is right behind the caret.
     */
    fun shortcut(
        before: String,
        prefix: String,
        saved: SavedTexts?,
    ): Offer? {
        // An empty prefix, or one not sitting at the caret, never yields a shortcut.
        if (prefix.isEmpty() || !before.endsWith(prefix)) return null
        // The pair is the expansion text and how many characters it replaces; it is kept only if
        // it covers at least the prefix, so prefix "btw" needs a replace count of 3 or more.
        val expansion = saved?.expansionEnding(before)?.takeIf { it.second >= prefix.length } ?: return null
        return Offer(Kind.SHORTCUT, SavedTexts.preview(expansion.first, LABEL_CHARS), expansion.second, expansion.first)
    }

    /**
     * A symbol the user has been reaching for.
     */
    fun symbol(run: String, prefix: String): Offer? {
        val hit = SymbolCues.find(run, prefix) ?: return null
        // The symbol serves both as the label and as the replacement text.
        return Offer(Kind.SYMBOL, hit.symbol, hit.replace, hit.symbol)
    }

    /**
     * Tidying the link behind the caret.
     */
    fun link(found: LinkCleaner.AtCaret, label: String): Offer =
        Offer(Kind.LINK, label, found.replace, found.text, found.host)

    /**
     * A domain the user is typing: a remembered host that completes it, or after
     * `@` a common one.
     *
     * Silence is kept where a word is probably still being spelled: runs shorter
     * than the field's floor, and a dotless run in ordinary text while a completion
     * is already on offer.
     */
    fun domain(
        run: String,
        offered: List<RememberedDomains.Entry>,
        field: Field,
        common: List<String> = emptyList(),
        hasCompletion: () -> Boolean,
    ): Offer? {
        // With neither remembered nor common hosts there is nothing to complete, so the run is not
        // parsed.
        if (offered.isEmpty() && common.isEmpty()) return null
        val typing = DomainHosts.typing(run) ?: return null
        // The first matching case wins: any '@' gives 1; a mail field without '@' gives no offer;
        // an address field or "://" gives 2; plain text gives 3, so a two-character typing in
        // plain text is dropped.
        val floor = when {
            '@' in run -> MAIL_CHARS
            field == Field.MAIL -> return null
            field == Field.ADDRESS || "://" in run -> ADDRESS_CHARS
            else -> TEXT_CHARS
        }
        if (typing.length < floor) return null
        // Remembered hosts must strictly extend the typing; replace is 0 and only the missing tail
        // is inserted, so typing "exa" with host "example.org" inserts "mple.org".
        offered.firstOrNull { it.host.length > typing.length && it.host.startsWith(typing) }
            ?.let { named ->
                if (floor == TEXT_CHARS && '.' !in typing && hasCompletion()) return null
                return Offer(Kind.DOMAIN, named.host, 0, named.host.substring(typing.length), named.host)
            }
        // Common hosts are offered only after '@'.
        if ('@' !in run) return null
        val stock = common.firstOrNull { it.length > typing.length && it.startsWith(typing) }
            ?: return null
        // Unlike a remembered host, a common one replaces the typed part (typing.length
        // characters) with the whole host.
        return Offer(Kind.DOMAIN, stock, typing.length, stock)
    }

    /**
     * Whether text after the caret says the domain is already settled. Nothing,
     * whitespace and closers say it is; anything else does not.
     */
    fun hostEndsAt(after: CharSequence): Boolean =
        after.isEmpty() || after[0].isWhitespace() || after[0] in CLOSERS

    /**
     * An offer is made only where the selection is collapsed.
     */
    fun takesAt(at: VerifiedWordTransaction.Snapshot): Boolean = at.selection.collapsed

    /**
     * An expansion replaces the whole word behind it, so only a word boundary may
     * follow: without it "btw" in "btwx" would expand and eat the letters after.
     * An apostrophe or hyphen followed by a word character continues the word too,
     * as in "don't".
     */
    fun wordEndsAt(after: CharSequence): Boolean {
        // End of text is a boundary.
        if (after.isEmpty()) return true
        if (continuesShortcutWord(after, 0)) return false
        // A lone apostrophe or hyphen, followed by a space or nothing, still counts as a boundary,
        // while "'t" does not.
        if ("'\u2019-".indexOf(after[0]) >= 0 && after.length >= 2 && continuesShortcutWord(after, 1)) return false
        return true
    }

    /** Letters, digits, combining marks, surrogates and the zero-width non-joiner continue a word. */
    private fun continuesShortcutWord(after: CharSequence, index: Int): Boolean {
        val codePoint = Character.codePointAt(after, index)
        // A surrogate value appears here only for an unpaired unit, since codePointAt joins a
        // valid pair into one code point.
        if (Character.isLetterOrDigit(codePoint) || codePoint in 0xD800..0xDFFF || codePoint == 0x200C) return true
        val type = Character.getType(codePoint)
        // The range covers non-spacing, enclosing and spacing combining marks.
        return type in Character.NON_SPACING_MARK..Character.COMBINING_SPACING_MARK
    }

    /** Whether a run is made only of letters, apostrophes and hyphens. */
    fun proseRun(run: String): Boolean = run.all { it.isLetter() || it in "'\u2019-" }

    /** The run behind the caret: the text after the last whitespace. */
    fun run(before: String): String {
        // Scans back from the caret; text ending in whitespace gives an empty run, and text
        // without whitespace is returned whole.
        for (k in before.lastIndex downTo 0) if (before[k].isWhitespace()) return before.substring(k + 1)
        return before
    }
}
