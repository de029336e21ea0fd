package dev.localtype.keyboard

object DomainHosts {
  // Prefix dropped from a host, and characters stripped before and after a run.
  private const val WWW = "www."
  private const val OPENERS = "(<[{\"'"
  private const val CLOSERS = ")>]}\"'.,;:!?"

  private const val MAX_HOST = 253
  private const val MAX_LABEL = 63

  private val SCHEMES = setOf("http", "https")

  /** Parses a TLD list: one entry per line, trimmed; blank lines and lines starting with '#' are skipped. */
  fun parseTlds(lines: Sequence<String>): Set<String> = buildSet {
    for (line in lines) {
      val m = line.trim()
      if (m.isEmpty() || m.startsWith("#")) continue

      add(m)
    }
  }

  /**
   * The lowercased host named by [run], or null.
   *
   * Every label must be a valid DNS label, the first one at least two characters long, and the
   * last one must be in [tlds].
   */
  fun host(run: String, tlds: Set<String>): String? {
    val raw = authority(run, allowRest = true) ?: return null
    val host = raw.trimEnd('.').removePrefix(WWW)
    val labels = host.split('.')
    if (host.length > MAX_HOST || labels.size < 2) return null

    if (labels.any { !label(it) }) return null

    if (labels.first().length < 2 || labels.last() !in tlds) return null

    return host
  }

  /**
   * The lowercased host [run] may still be typing toward, or null.
   *
   * No path, query, fragment or port is allowed, and the last label is not checked against a TLD
   * list since it may be incomplete.
   */
  fun typing(run: String): String? {
    val raw = authority(run, allowRest = false) ?: return null
    val host = raw.removePrefix(WWW)
    if (host.isEmpty() || host.length > MAX_HOST) return null

    // Every earlier label is whole; the last may be half-typed, so only its characters are checked.
    val labels = host.split('.')
    if (labels.dropLast(1).any { !label(it) }) return null

    return host.takeIf { labels.last().all(::labelChar) }
  }

  /**
   * The lowercased host part of [run] with scheme and userinfo removed; path, query, fragment and
   * port are removed too when [allowRest], otherwise they make it null.
   */
  private fun authority(text: String, allowRest: Boolean): String? {
    var s: CharSequence = text.dropWhile { it in OPENERS }
    if (allowRest) s = s.dropLastWhile { it in CLOSERS }

    var run = s.toString()

    // Only http and https are accepted; the scheme is stripped.
    val scheme = run.indexOf("://")
    if (scheme >= 0) {
      if (run.substring(0, scheme).lowercase() !in SCHEMES) return null
      run = run.substring(scheme + "://".length)
    }

    // A URL's host ends at its path, query, or fragment; those are only allowed when [allowRest].
    val cut = run.indexOfFirst { it == '/' || it == '?' || it == '#' }
    if (cut >= 0) {
      if (!allowRest) return null
      run = run.substring(0, cut)
    }

    // Userinfo before the last '@' is dropped; a port must be all digits and is only allowed when [allowRest].
    val at = run.lastIndexOf('@')
    if (at == 0) return null
    var authority = run.substring(at + 1)
    val port = authority.indexOf(':')
    if (port >= 0) {
      if (!allowRest) return null
      if (authority.substring(port + 1).any { !it.isDigit() }) return null

      authority = authority.substring(0, port)
    }

    return authority.lowercase()
  }

  private fun label(text: String): Boolean =
    text.length in 1..MAX_LABEL &&
      text.all(::labelChar) &&
      text.first() != '-' &&
      text.last() != '-'

  // Lowercase letters, digits and the hyphen.
  private fun labelChar(c: Char): Boolean = c in 'a'..'z' || c in '0'..'9' || c == '-'
}
