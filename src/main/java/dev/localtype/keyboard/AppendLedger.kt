package dev.localtype.keyboard

/**
 * Records text the keyboard appended to a field, each append with the field's tail before and
 * after it, so that [missing] can tell which appends a later read of the field no longer shows.
 * Only a read that matches exactly one recorded starting point is trusted; any other shape
 * yields nothing.
 */
class AppendLedger(
  private val window: Int,
  private val capacity: Int = 32,
) {
  data class Entry(val text: String, val before: String, val after: String)

  private val entries = ArrayDeque<Entry>()
  private var owner: String? = null

  val size: Int
    get() = entries.size

  fun record(
    identity: String?,
    before: String?,
    text: String,
    fallback: String? = null,
  ) {
    if (text.isEmpty()) return
    // A different field identity drops every entry recorded for the previous field.
    if (identity != owner) {
      entries.clear()
      owner = identity
    }
    // A fresh [before] restarts the chain; otherwise it continues from the last entry, or from
    // [fallback] when there is none.
    val start = when {
      before != null -> {
        entries.clear()
        before.takeLast(window)
      }
      entries.isNotEmpty() -> entries.last().after
      // Without a fresh before, prior entries or a fallback, the append is not recorded.
      fallback != null -> fallback.takeLast(window)
      else -> return
    }
    // With window 5, start "hello" and text " w" give after "lo w".
    entries.addLast(Entry(text, start, (start + text).takeLast(window)))
    // Beyond capacity the oldest appends are forgotten.
    while (entries.size > capacity) entries.removeFirst()
  }

  /**
   * The recorded texts missing from the field read [text] of [identity], then forgets the record.
   * Empty unless the identity matches, the read differs from the last recorded tail, and exactly
   * one entry started from the read's tail.
   */
  fun missing(identity: String?, text: String?): List<String> {
    val seen = text?.takeLast(window)
    val recorded = entries.toList()
    // Every read forgets the record, including reads that return nothing.
    clear()
    if (identity != owner || seen == null || recorded.isEmpty()) return emptyList()
    // A read equal to the last tail means every append landed.
    if (seen == recorded.last().after) return emptyList()
    val explains = recorded.indices.filter { p -> recorded[p].before == seen }
    // No match or several matches is ambiguous, so nothing is reported.
    val p = explains.singleOrNull() ?: return emptyList()
    // The matching entry and all later ones are missing from the field.
    return recorded.drop(p).map { it.text }
  }

  fun landed() = clear()

  fun clear() = entries.clear()
}
