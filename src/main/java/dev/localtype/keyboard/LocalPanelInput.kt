package dev.localtype.keyboard

/** Text editing for a local input panel. */
internal object LocalPanelInput {
  /** [text] clipped to [limit] UTF-16 units without leaving a lone high
   * surrogate. */
  fun bound(text: String, limit: Int): String {
    var n = text.length.coerceAtMost(limit)
    // Drops a high surrogate cut from its pair, for example an emoji split by the limit.
    if (n > 0 && text[n - 1].isHighSurrogate()) n--
    return text.substring(0, n)
  }

  /** Next panel string for one submitted key, or null for actions the panel
   * does not handle. Text containing control characters is ignored.
   * [limit] is a UTF-16 unit budget. */
  fun edit(text: String, action: KeyAction, limit: Int): String? = when (action) {
    is KeyAction.Text -> {
      // Rejects the whole value and keeps the text unchanged.
      if (action.value.any { it.isISOControl() }) text else bound(text + action.value, limit)
    }
    KeyAction.Space -> bound(text + " ", limit)
    KeyAction.Backspace -> TypingRules.dropLastGrapheme(text)
    else -> null
  }
}
