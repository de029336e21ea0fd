package dev.localtype.keyboard

/**
 * Words the user adds deliberately. They live in the learning store under a reserved context;
 * the distinct count of that context is the capacity bar.
 */
object AddedWords {
  const val CONTEXT = "\u0003"

  const val VERSION = "added-words-v1"

  enum class Result {
    ADDED,
    EXISTS,

    /** Not a word this keyboard can type; nothing was stored. */
    INVALID,

    /** The vocabulary already holds [MAX_WORDS] words; nothing was stored. */
    FULL,
  }

  /** @property matching the filtered count before [rows] is capped. */
  data class Shown(val rows: List<String>, val matching: Int)

  /**
   * What [addAll] did: the words that are genuinely new, each paired with the trimmed input it
   * came from, plus why the rest were skipped.
   */
  data class Import(
    val added: List<Pair<String, String>>,
    val existing: Int,
    val invalid: Int,
    val blocked: Int,
    val full: Int,
  ) {
    val skipped: Int get() = existing + invalid + blocked + full
  }

  /**
   * True for capped-vocabulary words: a letter, then letters/marks/zero-width non-joiners/internal
   * apostrophes/hyphens, optionally a trailing apostrophe (plural possessives). Digits, emoji, and
   * such do not qualify.
   */
  private val WORD =
    Regex("\\p{L}[\\p{L}\\p{Mn}\u200c]*(?:['-]\\p{L}[\\p{L}\\p{Mn}\u200c]*)*'?")

  /** The most added words kept. */
  const val MAX_WORDS = 1_000

  /** Longest word [normalize] accepts. */
  private const val MAX_WORD_LENGTH = 80

  /** The canonical stored form, or null when the tap cannot become a vocabulary word. */
  fun normalize(
    input: String,
    language: LanguageProfile = LanguageProfile.ENGLISH,
  ): String? {
    // Trim before normalizing, so surrounding spaces never reach the length check or the pattern.
    val word = AdaptiveNgramModel.normalize(input.trim())
    return word.takeIf {
      // The length test comes first and && short-circuits, so the pattern only runs on words of 1
      // to 80 characters. A single letter passes only if the language lists it.
      it.length in 1..MAX_WORD_LENGTH &&
        WORD.matches(it) &&
        (it.length > 1 || it in language.oneLetterWords) &&
        !SuggestionWordRules.isExcluded(it, language)
    }
  }

  /** Added words among the entry list, distinct and sorted. */
  fun words(entries: List<Triple<String, String, Int>>): List<String> =
    entries
      .asSequence()
      .filter { (context, _, count) -> context == CONTEXT && count > 0 }
      .map { it.second }
      .distinct()
      .sorted()
      .toList()

  /** Stores [input] as a new added word, reporting exactly what happened. */
  fun add(
    store: AdaptiveNgramModel.LearningStore,
    input: String,
    language: LanguageProfile = LanguageProfile.ENGLISH,
  ): Result {
    val word = normalize(input, language) ?: return Result.INVALID
    // The capacity is the count of distinct words in the reserved context, read fresh for each
    // add.
    val current = words(store.entries())
    if (word in current) return Result.EXISTS
    // EXISTS is checked before FULL, so re-adding a stored word at the cap reports EXISTS rather
    // than FULL.
    if (current.size >= MAX_WORDS) return Result.FULL
    store.record(CONTEXT, word)
    return Result.ADDED
  }

  /** The visible rows for [query]: a prefix match on the normalized query, capped at [limit]. */
  fun shown(words: List<String>, query: String, limit: Int): Shown {
    // A blank or whitespace-only query matches every word.
    val needle = AdaptiveNgramModel.normalize(query.trim())
    val matching =
      if (needle.isEmpty()) words else words.filter { it.startsWith(needle) }
    // take throws on a negative limit. The matching count ignores the limit, e.g. 40 matches with
    // limit 10 gives 10 rows and matching 40.
    return Shown(matching.take(limit), matching.size)
  }

  /**
   * Adds each of [inputs] as an added word. Nothing is clamped quietly: a duplicate already in the
   * vocabulary, a non-word, a word [isBlocked] rejects, and a full vocabulary each skip on its own,
   * so the vocabulary never grows past the cap.
   */
  fun addAll(
    store: AdaptiveNgramModel.LearningStore,
    inputs: List<String>,
    language: LanguageProfile = LanguageProfile.ENGLISH,
    isBlocked: (String) -> Boolean = { false },
  ): Import {
    // A set that grows as words are added, so a repeat later in the same inputs counts as existing
    // and the cap is checked against the live count.
    val known = words(store.entries()).toHashSet()
    var existing = 0
    var invalid = 0
    var blocked = 0
    var full = 0
    val added = mutableListOf<Pair<String, String>>()
    for (input in inputs) {
      val word = normalize(input, language)
      when {
        word == null -> invalid += 1
        word in known -> existing += 1
        // Order decides which reason a skip gets: a stored word that is also blocked counts as
        // existing, and full is checked only for words that would otherwise be stored.
        isBlocked(word) -> blocked += 1
        known.size >= MAX_WORDS -> full += 1
        else -> {
          store.record(CONTEXT, word)
          known += word
          // Pairs the stored form with the trimmed text the user typed.
          added += word to input.trim()
        }
      }
    }
    return Import(added, existing, invalid, blocked, full)
  }
}
