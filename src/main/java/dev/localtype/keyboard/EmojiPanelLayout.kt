package dev.localtype.keyboard

import kotlin.math.max

/**
 * Layout math for the emoji panel's grid: section headers and cells share one position axis, so a position
 * alone tells whether it is a header or a cell. No Android types are involved.
 */
internal class EmojiPanelLayout(val sections: List<Section>) {

  data class Section(val group: String?, val tab: EmojiTab, val cells: List<Cell>)

  data class Cell(val text: String, val emoji: EmojiInventory.Emoji)

  /** The item count: one header plus every cell, for each section. */
  val size = run {
    var n = 0
    for (section in sections) n += 1 + section.cells.size
    n
  }

  /** Where each section's header lands. */
  private val starts: IntArray =
    IntArray(sections.size) { i -> var n = 0; for (k in 0 until i) n += 1 + sections[k].cells.size; n }

  /** Every tab that has anything to show, in panel order, each exactly once. */
  val tabs: List<EmojiTab> = sections.map { it.tab }.distinct()

  /** The section a position belongs to. */
  fun sectionAt(position: Int): Int {
    val i = starts.binarySearch(position)
    // starts rises strictly because every section adds its header, so a miss returns -(insertion
    // point) - 1 and this gives the section just before. With starts [0, 4, 10], position 6
    // returns -3, giving section 1. A negative position gives -1.
    return if (i >= 0) i else -i - 2
  }

  /** Whether a position is a section header. */
  fun isHeader(position: Int): Boolean = starts.binarySearch(position) >= 0

  /** The cell at a position, or null for a header. */
  fun cellAt(position: Int): Cell? {
    val s = sectionAt(position)
    // Catches the -1 that sectionAt gives for a negative position.
    if (s !in sections.indices) return null
    return sections[s].cells.getOrNull(position - starts[s] - 1)
  }

  /** The position of a section's header. */
  fun headerPosition(section: Int): Int = starts[section]

  /** The tab of the section a position belongs to. */
  fun tabAt(position: Int): EmojiTab? = sections.getOrNull(sectionAt(position))?.tab

  /** A tab's first header, or -1 when it has nothing to show. */
  fun tabPosition(tab: EmojiTab): Int {
    val s = sections.indexOfFirst { it.tab == tab }
    return if (s < 0) -1 else starts[s]
  }

  /** The column of a position; a header is always column 0. */
  fun columnOf(position: Int, columns: Int): Int {
    val s = sectionAt(position)
    val offset = position - starts[s]
    return if (offset == 0) 0 else (offset - 1) % columns
  }

  /** The row of a position, counting each header as a full row. */
  fun rowOf(position: Int, columns: Int): Int {
    val s = sectionAt(position)
    var row = 0
    for (k in 0 until s) row += rowsIn(k, columns)
    val offset = position - starts[s]
    // With 7 columns, offset 8 is the eighth cell, on the second cell row below the header.
    return if (offset == 0) row else row + 1 + (offset - 1) / columns
  }

  /** Total rows in the grid for a given column count. */
  fun rowCount(columns: Int): Int {
    var n = 0
    // columns must be positive, since zero throws on the integer division here and in columnOf.
    for (k in sections.indices) n += rowsIn(k, columns)
    return n
  }

  /** Header row plus the cell rows, rounding a partial last row up. */
  private fun rowsIn(section: Int, columns: Int): Int =
    1 + (sections[section].cells.size + columns - 1) / columns

  companion object {
    /** The column count used when the panel's width or density is not usable. */
    const val INITIAL_COLUMNS = 7

    /** Fixed cell size in dp. The column count is derived from the width. */
    const val CELL_DP = 48

    /** Always at least one column, whatever the width says: a zero span is a grid with no cells. */
    fun columns(widthPx: Int, density: Float): Int {
      // The range test also rejects NaN and infinite density.
      if (widthPx <= 0 || density !in 0f..Float.MAX_VALUE || density == 0f) return INITIAL_COLUMNS
      // Example: 1080 px at density 2.75 gives 1080 / 132 = 8 columns.
      return max(1, (widthPx / (CELL_DP * density)).toInt())
    }

    /**
     * Recent emoji first, then the inventory's groups in order. A group that no tab claims is filed under the
     * previous group's tab, or under smileys when there is none yet.
     */
    fun build(
      inventory: EmojiInventory,
      recent: List<String>,
      display: (EmojiInventory.Emoji) -> String,
    ): EmojiPanelLayout {
      val sections = ArrayList<Section>()

      // Recent entries keep the skin tone they were stored with.
      val recentCells = ArrayList<Cell>()
      for (sequence in recent) {
        val emoji = inventory.find(sequence) ?: continue
        recentCells.add(Cell(emoji.variant(EmojiInventory.toneOf(sequence)), emoji))
      }
      // Sequences the inventory cannot find are dropped, so RECENT is a tab only when at least one
      // survives.
      if (recentCells.isNotEmpty()) sections.add(Section(null, EmojiTab.RECENT, recentCells))

      var lastTab = EmojiTab.SMILEYS
      val rest = LinkedHashMap<Int, MutableList<EmojiInventory.Emoji>>()
      // Groups follow the order in which each first appears in inventory.emoji, because
      // LinkedHashMap keeps insertion order.
      for (emoji in inventory.emoji) rest.getOrPut(emoji.group) { ArrayList() }.add(emoji)
      for ((groupIndex, emoji) in rest) {
        val group = inventory.groups[groupIndex]
        val tab = EmojiTab.entries.firstOrNull { group in it.groups } ?: lastTab
        lastTab = tab
        sections.add(Section(group, tab, emoji.map { Cell(display(it), it) }))
      }
      return EmojiPanelLayout(sections)
    }
  }
}
