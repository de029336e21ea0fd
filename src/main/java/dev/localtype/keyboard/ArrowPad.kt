package dev.localtype.keyboard

import android.view.KeyEvent

/** The arrow pad: its keys ([GRID], [COLUMNS] to a row) and the key events each one sends. */
object ArrowPad {
  const val COLUMNS = 3
  /**
   * Relies on ArrowMove's declaration order. With three columns this is three rows of three.
   */
  val GRID: List<ArrowMove> = ArrowMove.entries

  /** The Shift meta state added while selecting. */
  private const val EXTEND =
    KeyEvent.META_SHIFT_ON or
      /**
       * Sets both the general and the left Shift flags, matching the left Shift key that keys()
       * presses.
       */
      KeyEvent.META_SHIFT_LEFT_ON

  /** The meta state for [move]: Ctrl for Ctrl moves, plus Shift while [selecting]. */
  fun meta(
    move: ArrowMove,
    selecting: Boolean,
  ): Int {
    val chord = if (move.ctrl) KeyEvent.META_CTRL_ON or KeyEvent.META_CTRL_LEFT_ON else 0
    // Shift is added on top of any Ctrl, e.g. WORD_LEFT while selecting carries Ctrl and Shift.
    return if (selecting) chord or EXTEND else chord
  }

  /**
   * The (action, key code, meta) events [move] sends: a press and a release; while [selecting]
   * they are bracketed by a left Shift press and release.
   */
  fun keys(
    move: ArrowMove,
    selecting: Boolean,
  ): List<Triple<Int, Int, Int>> {
    val m = meta(move, selecting)
    val pair = listOf(Triple(KeyEvent.ACTION_DOWN, move.keyCode, m), Triple(KeyEvent.ACTION_UP, move.keyCode, m))

    // The Shift press carries EXTEND. Its release carries no meta, since Shift is up by then.
    if (selecting) return listOf(Triple(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT, EXTEND)) +
      pair +
      listOf(Triple(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_LEFT, 0))
    return pair
  }
}
