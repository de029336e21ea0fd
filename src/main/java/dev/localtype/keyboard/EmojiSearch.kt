package dev.localtype.keyboard

import java.text.Normalizer

/**
 * Keyword search over the emoji inventory: each emoji's own name and keywords,
 * plus optional boost keys that lift chosen emoji to the top.
 *
 * A query ranks against each emoji's keywords by tier: an exact keyword, a
 * keyword prefix, or every query word prefixing a word of the keywords.
 */
class EmojiSearch internal constructor(
  inventory: EmojiInventory,
  boosts: Map<String, List<String>> = emptyMap(),
) {
  /** One emoji's matchable view, normalized once at construction. */
  private class Entry(
    val emoji: EmojiInventory.Emoji,
    /** Normalized name and keywords, without empties or duplicates. */
    val keywords: List<String>,
    /** Each of [keywords] broken on separators — what queries prefix-match. */
    val words: List<String>,
  )

  private val entries: List<Entry> =
    inventory.emoji.map { emoji ->
      val keywords = (listOf(emoji.name) + emoji.keywords).map(::normalize).filter { it.isNotEmpty() }.distinct()
      Entry(emoji, keywords, keywords.flatMap { it.split(WORD_BREAK) }.filter { it.isNotEmpty() }.distinct())
    }

  /** (boostKey, [entry indices of targets that exist in the inventory]). */
  private val boosted: List<Pair<String, List<Int>>> =
    run {
      val indexByValue = HashMap<String, Int>(entries.size * 2)
      entries.forEachIndexed { index, entry -> indexByValue[entry.emoji.value] = index }
      boosts.mapNotNull { (key, emojis) ->
        val targets = emojis.mapNotNull { inventory.find(it)?.let { emoji -> indexByValue[emoji.value] } }.distinct()
        normalize(key).takeIf { it.isNotEmpty() && targets.isNotEmpty() }?.let { it to targets }
      }
    }

  /** Emoji matching [query], best-ranked first; empty for blank queries. */
  fun search(query: String): List<EmojiInventory.Emoji> {
    val q = normalize(query)
    if (q.isEmpty()) return emptyList()
    val terms = q.split(' ')

    // Boost keys equal to or starting with the query lift their targets;
    // per emoji the smallest (tier, key length, target position) wins.
    val lifts = HashMap<Int, Lift>()
    boosted.forEach { (key, targetIndices) ->
      val tier = when {
        key == q -> EXACT
        key.startsWith(q) -> PREFIX
        else -> return@forEach
      }
      targetIndices.forEachIndexed { position, index ->
        val lift = Lift(tier, key.length, position)
        lifts[index] = minOf(lift, lifts[index] ?: lift)
      }
    }

    val matches = ArrayList<Match>()
    entries.forEachIndexed { index, entry ->
      val lift = lifts[index]
      val tier = minOf(tierOf(entry, q, terms), lift?.tier ?: NONE)
      if (tier < NONE) matches += Match(index, tier, lift)
    }
    matches.sortWith(
      compareBy({ it.tier }, { it.lift?.tier ?: NONE }, { it.lift?.length ?: 0 }, { it.lift?.position ?: 0 }, { it.index }),
    )
    return matches.map { entries[it.index].emoji }
  }

  /**
   * Whether [query], normalized, equals a boost key or one of an emoji's
   * keywords.
   */
  fun names(query: String): Boolean {
    val q = normalize(query)
    return q.isNotEmpty() && (boosted.any { it.first == q } || entries.any { q in it.keywords })
  }

  /** Best tier this emoji's own keywords reach for [query], or [NONE]. */
  private fun tierOf(entry: Entry, query: String, terms: List<String>): Int = when {
    query in entry.keywords -> EXACT
    entry.keywords.any { it.startsWith(query) } -> PREFIX
    terms.all { term -> entry.words.any { it.startsWith(term) } } -> WORDS
    else -> NONE
  }

  /** Boost rank of one emoji: tier, then key length, then position among the key's targets. */
  private data class Lift(val tier: Int, val length: Int, val position: Int) : Comparable<Lift> {
    override fun compareTo(other: Lift) =
      compareValuesBy(this, other, Lift::tier, Lift::length, Lift::position)
  }

  private class Match(val index: Int, val tier: Int, val lift: Lift?)

  companion object {
    /** Longest query that [edit] builds and [wordAtCursor] returns. */
    const val MAX_QUERY_CHARS = 40

    private val WHITESPACE = Regex("\\s+")

    private val MARKS = Regex("\\p{Mn}+")

    private val WORD_BREAK = Regex("[^\\p{L}\\p{N}']+")

    /** The shared key space for queries, keywords, and boost keys. */
    fun normalize(text: String): String =
      Normalizer.normalize(text.replace('’', '\''), Normalizer.Form.NFD)
        .replace(MARKS, "")
        .lowercase()
        .trim()
        .split(WHITESPACE).filter { it.isNotEmpty() }.joinToString(" ")

    /**
     * The word ending at the cursor of [beforeCursor], lowercased: letters and
     * apostrophes only, starting after the last other character (or at the
     * buffer start), and 2 to [MAX_QUERY_CHARS] characters long. A single
     * trailing space is ignored.
     */
    fun wordAtCursor(beforeCursor: String): String? {
      var end = beforeCursor
      if (end.endsWith(' ') && !end.endsWith("  ")) end = end.dropLast(1)
      var start = end.length
      while (start > 0 && (end[start - 1].isLetter() || end[start - 1] == '\'' || end[start - 1] == '’')) start--
      val word = end.substring(start).trim('\'', '’')
      if (word.length !in 2..MAX_QUERY_CHARS || !end.endsWith(word)) return null
      return word.lowercase()
    }

    /**
     * The query after applying [action], or null for actions that don't edit
     * it. Text and Space are ignored past [MAX_QUERY_CHARS]; Space is never
     * leading or doubled.
     */
    fun edit(query: String, action: KeyAction): String? = when (action) {
      is KeyAction.Text ->
        if (query.length + action.value.length <= MAX_QUERY_CHARS) query + action.value else query
      KeyAction.Space ->
        if (query.isNotEmpty() && !query.endsWith(' ') && query.length < MAX_QUERY_CHARS) "$query " else query
      KeyAction.Backspace -> TypingRules.dropLastGrapheme(query)
      else -> null
    }

    // --- Ranking tiers; lower ranks higher ---

    private const val EXACT = 0
    private const val PREFIX = 1
    private const val WORDS = 2
    private const val NONE = 3
  }
}
