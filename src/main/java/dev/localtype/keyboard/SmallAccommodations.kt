/*
 * Detects a handful of small typing slips right after a word and its space are typed, and proposes
 * a replacement as an Offer. remember turns the text before the cursor into an Anchor recording
 * the word, the text before it and where it starts. comma and word later compare a fresh snapshot
 * against one or two anchors, and build an offer only while the text still matches them exactly.
 * Anchors expire through valid after CONTEXT_MS or when the identity changes.
 */
package dev.localtype.keyboard

import java.util.Locale

object SmallAccommodations {
  const val VERSION = "small-v4"
  const val OFFER_MS = 5_000L
  const val CONTEXT_MS = 10_000L

  private val REPEATED = setOf("the", "a", "an", "to", "of", "in", "on", "for", "with")
  private val WORD = Regex("[a-zA-Z]{1,32}")
  /**
   * Matches two capitals followed by at least two lowercase letters, so "HEllo" qualifies but
   * "HE", "HEl" and "HELLO" do not.
   */
  private val EXTRA_INITIAL_CAP = Regex("[A-Z]{2}[a-z]{2,}")
  private val AN_FOLLOWERS =
    setOf(
      "apple", "apricot", "avocado", "egg", "elephant", "engine", "envelope", "idea", "insect",
      "invitation", "octopus", "onion", "orange", "oven", "umbrella", "hour",
    )
  private val A_FOLLOWERS =
    setOf(
      "banana", "bicycle", "book", "bottle", "car", "cat", "chair", "coat", "cup", "dog", "door",
      "house", "mouse", "phone", "table", "ticket", "tree", "university", "uniform", "user",
      "unicorn",
    )
  private val ARTICLE_PRECEDERS =
    setOf(
      "have", "has", "had", "need", "needs", "want", "wants", "buy", "bought", "bring", "brought",
      "see", "saw", "find", "found", "get", "got", "eat", "ate", "with", "without", "for",
      "is", "was", "as", "order", "ordered",
    )

  enum class Kind {
    COMMA,
    PUNCTUATION,
    PARENTHESIS,
    COMMA_SPACE,
    REPEATED,
    CAPITALS,
    YOUR,
    OPENING_PARENTHESIS,
    COLON_SEMICOLON,
    SENTENCE_SPACE,
    ARTICLE,
    DOT_SPACE,
  }

  /**
   * Describes an edit where original, starting at start right after context, becomes replacement,
   * and delimiter is the text typed after it.
   */
  data class Offer(
    val original: String,
    val replacement: String,
    val delimiter: String,
    val context: String,
    val start: Int,
    val kind: Kind,
  ) {
    /**
     * Comma, other punctuation, both parenthesis kinds, colon or semicolon and sentence spacing
     * count as automatic; repeated words, capitals, "your" and article offers do not.
     */
    val automatic: Boolean
      get() =
        kind in
          setOf(
            Kind.COMMA,
            Kind.PUNCTUATION,
            Kind.PARENTHESIS,
            Kind.OPENING_PARENTHESIS,
            Kind.COLON_SEMICOLON,
            Kind.SENTENCE_SPACE,
          )
  }

  data class Anchor(
    val identity: RecentWordCorrection.Identity,
    val original: String,
    val context: String,
    val start: Int,
    val createdAt: Long,
    val contextComplete: Boolean,
  )

  /**
   * Returns null unless the text before a collapsed cursor ends in word plus one space with
   * nothing after it, and the caller has confirmed the word as its own and not suppressed.
   */
  fun remember(
    identity: RecentWordCorrection.Identity,
    snapshot: VerifiedWordTransaction.Snapshot,
    word: String,
    now: Long,
    verifiedOwn: Boolean,
    suppressed: Boolean = false,
  ): Anchor? {
    if (!verifiedOwn || suppressed) return null
    if (!WORD.matches(word) || !snapshot.selection.collapsed || snapshot.after.isNotEmpty()) return null
    if (!snapshot.before.endsWith("$word ")) return null
    val context = snapshot.before.dropLast(word.length + 1)
    // Contexts holding quotes or code-like characters are not remembered.
    if (context.any { it in "\"\u201c\u201d\u2018\u2019'`:=/@#_\\" }) return null
    /**
     * The context must be empty or end in whitespace, so the word is not the tail of a longer
     * token.
     */
    if (context.lastOrNull()?.isWhitespace() == false) return null
    return Anchor(
      identity = identity,
      original = word,
      context = context,
      start = snapshot.selection.end - word.length - 1,
      createdAt = now,
      contextComplete = snapshot.beforeComplete,
    ).takeIf { it.start >= 0 }
  }

  fun comma(
    anchor: Anchor?,
    identity: RecentWordCorrection.Identity,
    snapshot: VerifiedWordTransaction.Snapshot,
    now: Long,
    punctuation: String = ",",
  ): Offer? {
    val word = anchor ?: return null
    if (punctuation !in setOf(",", "!", "?")) return null
    if (!valid(word, identity, now) || !snapshot.selection.collapsed || snapshot.after.isNotEmpty()) {
      return null
    }
    val expected = word.context + word.original + " " + punctuation
    if (snapshot.before != expected) return null
    // Two more than the word length covers the space and the punctuation; with start 6 and "cat",
    // the cursor must be at 11.
    val expectedStart = word.start + word.original.length + 2
    if (snapshot.selection.end != expectedStart) return null
    return Offer(
      word.original + " ",
      word.original,
      punctuation,
      word.context,
      word.start,
      if (punctuation == ",") Kind.COMMA else Kind.PUNCTUATION,
    )
  }

  /**
   * Tries the capitals check on the current anchor first, then the checks that need the previous
   * anchor: a repeated short word, "your not", then a/an.
   */
  fun word(
    previous: Anchor?,
    current: Anchor?,
    identity: RecentWordCorrection.Identity,
    snapshot: VerifiedWordTransaction.Snapshot,
    ownPrevious: String?,
    now: Long,
    known: Boolean,
    capsLockUsed: Boolean = false,
  ): Offer? {
    fun capitalized(value: String): String =
      if (value.isEmpty()) value else value.first().uppercaseChar() + value.drop(1)

    val word = current ?: return null
    if (!valid(word, identity, now)) return null
    val expectedBefore = word.context + word.original + " "
    if (snapshot.before != expectedBefore || !snapshot.selection.collapsed || snapshot.after.isNotEmpty()) {
      return null
    }
    if (snapshot.selection.end != word.start + word.original.length + 1) return null
    val current = word.original.lowercase(Locale.ROOT)
    // "HEllo" becomes "Hello" here. This happens only for a known word typed without caps lock and
    // with complete context.
    if (!capsLockUsed && known && word.contextComplete && EXTRA_INITIAL_CAP.matches(word.original)) {
      return Offer(word.original, current.replaceFirstChar { it.uppercaseChar() }, " ", word.context, word.start, Kind.CAPITALS)
    }
    val follows = previous ?: return null
    if (!valid(follows, identity, now)) return null
    val previousOriginal = follows.original.lowercase(Locale.ROOT)
    // The previous word must match what the caller reports as its own, compared in lowercase.
    if (ownPrevious != previousOriginal) return null
    // The previous anchor must sit directly before the current word, separated by one space.
    if (word.context != follows.context + follows.original + " ") return null
    // Only a lowercase current word counts, and the previous word must be the same word or its
    // capitalized form, so "The the" collapses to "The".
    if (current in REPEATED && word.original == current) {
      val prefix = capitalized(current)
      if (follows.original in setOf(current, prefix)) {
        return Offer(
          "${follows.original} ${word.original}",
          follows.original,
          " ",
          follows.context,
          follows.start,
          Kind.REPEATED,
        )
      }
    }
    if (follows.original in setOf("your", "Your") && word.original == "not") {
      return Offer(
        follows.original,
        if (follows.original == "Your") "You're" else "you're",
        " not ",
        follows.context,
        follows.start,
        Kind.YOUR,
      )
    }
    // Article swaps need a known, all-lowercase current word and complete contexts for both
    // anchors.
    if (!known || !follows.contextComplete || !word.contextComplete) return null
    if (word.original != current) return null
    if (!articleContext(follows.context)) return null
    // "a" before a word in AN_FOLLOWERS becomes "an", and "an" before one in A_FOLLOWERS becomes
    // "a", keeping a leading capital.
    val replacement =
      when (follows.original) {
        "a", "A" -> if (current in AN_FOLLOWERS) if (follows.original == "A") "An" else "an" else null
        "an", "An" -> if (current in A_FOLLOWERS) if (follows.original == "An") "A" else "a" else null
        else -> null
      }
    return replacement?.let {
      Offer(follows.original, it, " ${word.original} ", follows.context, follows.start, Kind.ARTICLE)
    }
  }

  // An article may be corrected at a sentence start or after a known verb or preposition.
  private fun articleContext(context: String): Boolean {
    val trimmed = context.trimEnd()
    // Empty context, a newline or ending punctuation counts as a sentence start.
    if (trimmed.isEmpty() || context.endsWith('\n') || trimmed.last() in ".!?") return true
    val preceding = trimmed.takeLastWhile(Char::isLetter).lowercase(Locale.ROOT)
    return preceding in ARTICLE_PRECEDERS
  }

  fun loggable(original: String, replacement: String): Boolean =
    AdaptiveNgramModel.WORD_REGEX.matches(original) && AdaptiveNgramModel.WORD_REGEX.matches(replacement)

  private fun valid(
    anchor: Anchor,
    identity: RecentWordCorrection.Identity,
    now: Long,
  ): Boolean {
    val age = now - anchor.createdAt
    // Both the identity and the age must match, and the age must lie between 0 and CONTEXT_MS
    // inclusive, so an anchor from 10 001 ms ago or with a later timestamp than now is rejected.
    return anchor.identity == identity && age in 0..CONTEXT_MS
  }
}
