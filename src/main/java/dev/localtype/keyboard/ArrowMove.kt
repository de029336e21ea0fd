package dev.localtype.keyboard

import android.view.KeyEvent
import androidx.annotation.StringRes

/**
 * One key of the arrow pad: its label, the key event it resolves to (see [ArrowPad]), whether
 * it is sent with Ctrl, and an optional glyph.
 */
enum class ArrowMove(
  @param:StringRes val label: Int,
  val keyCode: Int,
  val ctrl: Boolean,
  val glyph: String? = null,
) {
  /**
   * Declaration order is the pad layout: read three to a row, this gives the 3×3 grid.
   */
  WORD_LEFT(R.string.arrow_word_left, KeyEvent.KEYCODE_DPAD_LEFT, ctrl = true),
  UP(R.string.arrow_up, KeyEvent.KEYCODE_DPAD_UP, ctrl = false, glyph = "↑"),
  WORD_RIGHT(R.string.arrow_word_right, KeyEvent.KEYCODE_DPAD_RIGHT, ctrl = true),
  LEFT(R.string.arrow_left, KeyEvent.KEYCODE_DPAD_LEFT, ctrl = false, glyph = "←"),
  SELECT(R.string.arrow_select, KeyEvent.KEYCODE_UNKNOWN, ctrl = false),
  RIGHT(R.string.arrow_right, KeyEvent.KEYCODE_DPAD_RIGHT, ctrl = false, glyph = "→"),
  /**
   * Home and End go with Ctrl here, while the plain arrows go without it.
   */
  START(R.string.arrow_start, KeyEvent.KEYCODE_MOVE_HOME, ctrl = true),
  DOWN(R.string.arrow_down, KeyEvent.KEYCODE_DPAD_DOWN, ctrl = false, glyph = "↓"),
  END(R.string.arrow_end, KeyEvent.KEYCODE_MOVE_END, ctrl = true),
}
