package dev.localtype.keyboard

/**
 * Keyboard geometry as key centers. x is measured in key widths from the
 * left edge; rows are one unit apart, with the first row at y = 0.5.
 */
class LetterGeometry private constructor(
  private val centers: Map<Char, Touch>,
) {
  /**
   * Sorted, so this order does not depend on the row layout.
   */
  val keys: List<Char> = centers.keys.sorted()

  /** Center of [letter]'s key, or null if the letter has no key. */
  fun center(letter: Char): Touch? = centers[letter]

  /**
   * A touch on [letter]'s key, moved by [dx]/[dy] from its center; null if
   * the letter has no key.
   */
  fun touchOn(letter: Char, dx: Float, dy: Float): Touch? =
    centers[letter]?.let { Touch(it.x + dx, it.y + dy) }

  /** The letter whose center is closest to [touch]; the first one on ties. */
  fun nearest(touch: Touch): Char =
    centers.entries.minBy { squaredDistance(touch, it.value) }.key

  /** Squared distance from [touch] to [letter]'s center, or null if it has no key. */
  fun squaredDistance(touch: Touch, letter: Char): Float? =
    centers[letter]?.let { squaredDistance(touch, it) }

  /**
   * Straight-line distance between two keys' centers.
   * Null for keys outside the geometry.
   */
  fun distance(a: Char, b: Char): Float? {
    val pa = centers[a] ?: return null
    val pb = centers[b] ?: return null
    // This is the only square root; nearest compares squared distances, which rank keys the same
    // way.
    return kotlin.math.sqrt(squaredDistance(pa, pb))
  }

  /**
   * Equal layouts compare equal however they were built.
   */
  override fun equals(other: Any?): Boolean =
    other is LetterGeometry && other.centers == centers

  override fun hashCode(): Int = centers.hashCode()

  companion object {
    /** Total row width that [fromRows] divides among its columns. */
    const val ROW_UNITS = 10f

    /** QWERTY letter rows with their usual left offsets. */
    val QWERTY: LetterGeometry = rows(
      "qwertyuiop" to 0f,
      "asdfghjkl" to 0.5f,
      "zxcvbnm" to 1.5f,
    )

    /**
     * Geometry from a panel's own rows, each key [ROW_UNITS] / [columns]
     * wide. The first row starts at the left edge and every other row is
     * centered within [columns] keys, except that the final row also starts
     * at the left edge when [bottomFromLeft] is set.
     */
    fun fromRows(
      rows: List<String>,
      columns: Int = 10,
      bottomFromLeft: Boolean = false,
    ): LetterGeometry {
      // Keeps every row within ROW_UNITS wide: 10 columns give 1-unit keys, and 11 give about
      // 0.91.
      val unit = ROW_UNITS / columns
      return rows.withIndex().map { (index, row) ->
        val pinned = index != 0 && (!bottomFromLeft || index != rows.lastIndex)
        // Centers a shorter row: with 10 columns, a 9-letter row starts 0.5 keys in and a 7-letter
        // row 1.5 keys in, matching the QWERTY offsets.
        val inset = if (pinned) (columns - row.length) / 2f else 0f
        row to inset
      }
        .let { rows(unit, *it.toTypedArray()) }
    }

    /**
     * Generator form: one pair per row of letters and its left inset in
     * keys; keys are placed left to right. Row 0 is at y = 0.5 and each
     * following row is one unit lower.
     */
    fun rows(vararg rows: Pair<String, Float>): LetterGeometry =
      rows(1f, *rows)

    fun rows(keyWidth: Float, vararg rows: Pair<String, Float>): LetterGeometry {
      val centers = mutableMapOf<Char, Touch>()
      rows.forEachIndexed { row, (letters, inset) ->
        val y = row + 0.5f
        // The inset is counted in keys, so it scales with keyWidth.
        var x = inset * keyWidth
        for (letter in letters) {
          // The center sits half a key past the key's left edge; a repeated letter keeps its last
          // position.
          centers[letter] = Touch(x + keyWidth / 2f, y)
          x += keyWidth
        }
      }
      return LetterGeometry(centers.toMap())
    }

    /** Explicit-centers escape hatch for geometries no generator expresses. */
    fun of(centers: Map<Char, Touch>): LetterGeometry =
      LetterGeometry(centers.toMap())
  }
}
