package dev.localtype.keyboard

/**
 * How wide the space bar is drawn.
 */
enum class SpaceBar {
  STANDARD,
  WIDER,
  WIDEST;

  companion object {
    /** Unknown values fall back to [STANDARD] instead of throwing. */
    fun of(name: String?): SpaceBar =
      entries.firstOrNull { it.name == name } ?: STANDARD
  }
}
