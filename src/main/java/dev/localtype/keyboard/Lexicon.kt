package dev.localtype.keyboard

/**
 * Word list stored as one buffer of sorted, newline-terminated lowercase
 * words plus their start offsets. Words that arrived out of order and are
 * not already in the buffer are kept in a separate sorted list.
 */
class Lexicon private constructor(
  private val chars: String,
  private val starts: IntArray,
  /** Out-of-order words missing from [chars], sorted for binary search. */
  private val extra: List<String>,
) {
  val size: Int get() = starts.size + extra.size

  /** Binary searches the buffer, then the out-of-order list. */
  operator fun contains(word: String): Boolean =
    inRun(word) || extra.binarySearch(word) >= 0

  /** Exact membership in the sorted buffer. */
  private fun inRun(word: String): Boolean {
    var lo = 0
    var hi = starts.size - 1
    while (lo <= hi) {
      val mid = (lo + hi) ushr 1
      val cmp = compareAt(mid, word)
      when {
        cmp < 0 -> lo = mid + 1
        cmp == 0 -> return true
        else -> hi = mid - 1
      }
    }
    return false
  }

  /** Compares the buffer's word at [index] with [word] by UTF-16 code unit. */
  private fun compareAt(index: Int, word: String): Int {
    val start = starts[index]
    // Each stored word is followed by a '\n' that is not part of it.
    val end = (if (index + 1 < starts.size) starts[index + 1] else chars.length) - 1
    val length = end - start
    val common = minOf(length, word.length)
    for (i in 0 until common) {
      // Char subtraction follows the same order as String.compareTo, which parse used to order the
      // buffer; the binary search depends on the two agreeing.
      val diff = chars[start + i] - word[i]
      if (diff != 0) return diff
    }
    // When one word is a prefix of the other, the shorter one sorts first.
    return length - word.length
  }

  companion object {
    val EMPTY = Lexicon("", IntArray(0), emptyList())

    /**
     * Builds a lexicon from trimmed, lowercased [lines]; blank lines and
     * lines starting with `#` are skipped. [expectedChars] presizes the buffer.
     */
    fun parse(lines: Sequence<String>, expectedChars: Int = 0): Lexicon {
      val builder = StringBuilder(expectedChars)
      var starts = IntArray(1024)
      val unsorted = ArrayList<String>()
      var count = 0
      var previous: String? = null
      for (line in lines) {
        val word = line.trim().lowercase()
        if (word.isEmpty() || word.startsWith("#")) continue
        // The first word is always accepted.
        val cmp = if (previous != null) word.compareTo(previous) else 1
        // Out-of-order words stay out of the buffer so it remains ascending.
        if (cmp < 0) {
          unsorted.add(word)
          continue
        }
        // A repeat of the previous word is skipped, so the buffer holds no duplicates.
        if (cmp > 0) {
          if (count == starts.size) starts = starts.copyOf(count * 2)
          starts[count++] = builder.length
          builder.append(word).append('\n')
          previous = word
        }
      }
      val lexicon = Lexicon(builder.toString(), starts.copyOf(count), emptyList())
      if (unsorted.isEmpty()) return lexicon
      // Only out-of-order words not already in the buffer are kept, so size counts no word twice.
      return Lexicon(
        lexicon.chars,
        lexicon.starts,
        unsorted.distinct().filterNot { lexicon.inRun(it) }.sorted(),
      )
    }
  }
}
