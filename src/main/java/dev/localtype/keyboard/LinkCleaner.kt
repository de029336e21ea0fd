package dev.localtype.keyboard

import java.nio.ByteBuffer

object LinkCleaner {

  /** Texts longer than this are returned unchanged by [clean]. */
  const val MAX_CHARS = 100_000

  /** Trailing characters read before the caret when considering at-caret cleaning. */
  const val CARET_READ_CHARS = 4_096

  /** Maximum trailing characters tolerated between a link and the caret. */
  private const val MAX_TAIL = 3

  private const val CAMPAIGN_PREFIX = "utm_"
  private const val ENDS_LINK = "<>\"`\u201C\u201D\u00AB\u00BB"
  private const val PATH_TOKEN_MARKS = "_-."
  private const val SEPARATOR = "://"
  private const val TOKEN_MARKS = "-_.%+~"
  private const val TRAILING = ".,;:!?'\u2026"

  /** Click-id and campaign parameters that carry no navigational meaning. */
  private val TRACKERS = setOf(
    "fbclid", "gclid", "gbraid", "wbraid", "dclid",
    "msclkid", "mc_cid", "mc_eid",
    "igshid", "igsh", "twclid", "ttclid", "yclid", "_hsenc", "_hsmi", "mkt_tok",
    "srsltid"
  )

  /** Amazon serves the same product from many country domains. */
  private val AMAZON_HOSTS = listOf(
    "amazon.com", "amazon.co.uk", "amazon.de", "amazon.fr", "amazon.it", "amazon.es",
    "amazon.ca", "amazon.com.au", "amazon.co.jp", "amazon.in", "amazon.com.br", "amazon.com.mx",
    "amazon.nl", "amazon.se", "amazon.pl", "amazon.com.tr", "amazon.com.be", "amazon.sg",
    "amazon.ae", "amazon.sa", "amazon.eg"
  )

  /** eBay country domains (click tracking lives in `_trkparms`/`_trksid`). */
  private val EBAY_HOSTS = listOf(
    "ebay.com", "ebay.co.uk", "ebay.de", "ebay.fr", "ebay.it", "ebay.es", "ebay.ca",
    "ebay.com.au"
  )

  /** Site-specific parameters, removed only on the listed hosts and their subdomains. */
  private val SITE_TRACKERS = listOf(
    listOf("youtube.com", "youtu.be") to setOf("si", "pp", "feature"),
    listOf("spotify.com") to setOf("si"),
    AMAZON_HOSTS to setOf("ref_", "ascsubtag", "linkcode", "linkid", "creativeasin"),
    listOf("tiktok.com") to setOf("is_from_webapp", "sender_device"),
    listOf("x.com", "twitter.com") to setOf("t", "ref_src"),
    EBAY_HOSTS to setOf("_trkparms", "_trksid"),
    listOf("linkedin.com") to setOf("trk","trkinfo"),
    listOf("reddit.com") to setOf("share_id")
  )

  /** Click-tracker redirect wrappers: (hosts, path, query keys holding the real target). */
  private val WRAPPERS = listOf(
    Wrapper(listOf("google.com", "www.google.com"), "/url", listOf("q", "url")),
    Wrapper(listOf("l.facebook.com", "lm.facebook.com"), "/l.php", listOf("u")),
    Wrapper(listOf("youtube.com", "www.youtube.com", "m.youtube.com"), "/redirect", listOf("q"))
  )

  private val SCHEMES = listOf("https", "http")
  private val CLOSERS = mapOf(')' to '(', ']' to '[', '}' to '{')


  /** Cleans every link in the text. Returns the input unchanged when it is large or clean. */
  fun clean(text: String): String {
    if (text.length > MAX_CHARS) return text
    var out: StringBuilder? = null
    var copied = 0
    var scanFrom = 0
    while (true) {
      val start = nextLink(text, scanFrom) ?: break
      val end = linkEnd(text, start)
      val original = text.substring(start, end)
      val cleaned = cleanLink(original)
      if (cleaned != original) {
        val builder = out ?: StringBuilder(text.length).also { out = it }
        builder.append(text, copied, start).append(cleaned)
        copied = end
      }
      scanFrom = if (end > start) end else start + 1
    }
    return out?.append(text, copied, text.length)?.toString() ?: text
  }

  /** Cleans one link: unwraps tracker redirects first, then strips query parameters. */
  internal fun cleanLink(link: String): String {
    val unwrapped = unwrap(link)
    if (unwrapped != null) return cleanParts(unwrapped)
    return cleanParts(link)
  }

  private fun cleanParts(link: String): String {
    val hash = link.indexOf('#')
    val q = link.indexOf('?').let { if (it in 0 until hash || hash < 0) it else -1 }
    val pathEnd = when {
      q >= 0 -> q
      hash >= 0 -> hash
      else -> link.length
    }
    val base = link.substring(0, pathEnd)
    val host = host(base)
    val cleanedBase = if (onHosts(host, AMAZON_HOSTS)) withoutRefSegment(base) else base
    if (q < 0) return if (cleanedBase.length == base.length) link else cleanedBase + link.substring(pathEnd)
    val fragment = if (hash >= 0) link.substring(hash) else ""
    val queryEnd = if (hash >= 0) hash else link.length
    val query = link.substring(q + 1, queryEnd)
    val siteKeys = SITE_TRACKERS.filter { onHosts(host, it.first) }.flatMap { it.second }.toSet()
    val params = query.split('&')
    val kept = params.filterNot { tracks(it, siteKeys) }
    if (kept.size == params.size && cleanedBase.length == base.length) return link
    return if (kept.all { it.isEmpty() }) cleanedBase + fragment
    else cleanedBase + "?" + kept.joinToString("&") + fragment
  }

  /** Whether [parameter] is a known, prefixed or site-specific tracker whose value is a plain token. */
  private fun tracks(parameter: String, siteKeys: Set<String>): Boolean {
    val name = parameter.substringBefore('=').lowercase()
    val token = name.startsWith(CAMPAIGN_PREFIX) && name.all { it.isLetterOrDigit() || it == '_' }
    if (name !in TRACKERS && !token && name !in siteKeys) return false
    val value = parameter.substringAfter('=', "")
    return value.all { it.isLetterOrDigit() || it in TOKEN_MARKS }
  }

  private fun onHosts(host: String, hosts: List<String>) =
    hosts.any { host == it || host.endsWith(".$it") }

  /**
   * Amazon paths can carry the referrer as a `/ref=` path segment; it is dropped
   * when its value is a non-empty plain token.
   */
  private fun withoutRefSegment(base: String): String {
    val firstSlash = base.indexOf('/', base.indexOf(SEPARATOR) + 3)
    if (firstSlash < 0) return base
    val start = base.indexOf("/ref=", firstSlash)
    if (start < 0) return base
    val end = base.indexOf('/', start + 1).let { if (it < 0) base.length else it }
    val segment = base.substring(start + "/ref=".length, end)
    if (segment.isEmpty() || !segment.all { it.isLetterOrDigit() || it in PATH_TOKEN_MARKS }) return base
    return base.substring(0, start) + base.substring(end)
  }

  /**
   * The real destination of a known tracker wrapper, or null. Only http(s) targets
   * without whitespace or control characters are returned.
   */
  private fun unwrap(link: String): String? {
    val hash = link.indexOf('#')
    val q = link.indexOf('?')
    if (q < 0 || hash in 0..q) return null
    val beforeQuery = link.substring(0, q)
    val host = host(beforeQuery)
    val path = beforeQuery.substringAfter(SEPARATOR).let {
      val slash = it.indexOf('/')
      if (slash < 0) "" else it.substring(slash)
    }
    val wrapper = WRAPPERS.firstOrNull { host in it.hosts && path == it.path } ?: return null
    val query = link.substring(q + 1, if (hash < 0) link.length else hash)
    val params = query.split('&')
    for (key in wrapper.targets) {
      val param = params.firstOrNull { it.substringBefore('=').lowercase() == key && '=' in it }
        ?: continue
      val target = percentDecoded(param.substringAfter('=')) ?: return null
      val scheme = target.substringBefore(SEPARATOR, "").lowercase()
      return if (scheme in SCHEMES && target.length > scheme.length + SEPARATOR.length
        && target.none { it.isWhitespace() || it in ENDS_LINK || it.isISOControl() }) target else null
    }
    return null
  }

  /**
   * Percent-decoded text, or null on a truncated or non-hex escape, a lone surrogate,
   * or bytes that are not valid UTF-8.
   */
  private fun percentDecoded(text: String): String? {
    if ('%' !in text) return text
    val out = java.io.ByteArrayOutputStream(text.length)
    var i = 0
    while (i < text.length) {
      if (text[i] == '%') {
        if (i + 2 >= text.length) return null
        out.write(text.substring(i + 1, i + 3).toIntOrNull(16) ?: return null)
        i += 3
      } else {
        val codePoint = text.codePointAt(i)
        if (codePoint in 0xd800..0xdfff) return null
        out.write(String(Character.toChars(codePoint)).toByteArray(Charsets.UTF_8))
        i += Character.charCount(codePoint)
      }
    }
    val decoder = Charsets.UTF_8.newDecoder()
      .onMalformedInput(java.nio.charset.CodingErrorAction.REPORT)
      .onUnmappableCharacter(java.nio.charset.CodingErrorAction.REPORT)
    return runCatching { decoder.decode(ByteBuffer.wrap(out.toByteArray())).toString() }.getOrNull()
  }

  /** The at-caret result: [replace] trailing chars become [text]. */
  data class AtCaret(val replace: Int, val text: String, val host: String)

  /**
   * Cleans the link that ends at the caret, or returns null. [whole] also allows a
   * link with no preceding whitespace (starting the text before the caret).
   */
  fun atCaret(before: String, after: CharSequence, whole: Boolean): AtCaret? {
    if (before.length > CARET_READ_CHARS || !endsAt(after)) return null
    val from = before.indexOfLast { it.isWhitespace() } + 1 // -1 + 1 when absent
    if (from == 0 && !whole) return null
    var start = nextLink(before, from) ?: return null
    var end = linkEnd(before, start)
    while (!reachesCaret(before.substring(end))) {
      start = nextLink(before, start + 1) ?: return null
      end = linkEnd(before, start)
    }
    val tail = before.substring(end)
    val original = before.substring(start, end)
    val cleaned = cleanLink(original)
    if (cleaned == original) return null
    val host = host(cleaned.substringBefore('?').substringBefore('#'))
    return AtCaret(before.length - start, cleaned + tail, host)
  }

  /** Only up to [MAX_TAIL] trailing marks or closing brackets may separate link and caret. */
  private fun reachesCaret(tail: String) =
    tail.length <= MAX_TAIL && tail.all { it in TRAILING || it in CLOSERS }

  private fun endsAt(after: CharSequence) =
    after.isEmpty() || after[0].isWhitespace() || after[0] in TRAILING || after[0] in CLOSERS ||
      after[0] in TRAILING && (after.length < 2 ||
      after[1].isWhitespace() || after[1] in TRAILING || after[1] in CLOSERS)

  /** Host without scheme, path, userinfo, port, or case. */
  private fun host(base: String): String =
    base.substringAfter(SEPARATOR).substringBefore('/').substringAfterLast('@').substringBefore(':').lowercase()

  /** Start index of the next scheme + "://" at or after [from], or null. */
  private fun nextLink(text: String, from: Int): Int? {
    var index = text.indexOf(SEPARATOR, from)
    while (index >= 0) {
      for (scheme in SCHEMES) {
        val start = index - scheme.length
        if (start >= from && text.regionMatches(start, scheme, 0, scheme.length, ignoreCase = true) &&
          (start == 0 || !text[start - 1].isLetterOrDigit())) return start
      }
      index = text.indexOf(SEPARATOR, index + 1)
    }
    return null
  }

  /**
   * End of URL-shaped text, exclusive. Bracket pairs are balanced, so a link inside
   * parentheses or markdown link syntax stops at its own closer.
   */
  private fun linkEnd(text: String, start: Int): Int {
    val opened = HashMap<Char, Int>()
    var i = start
    while (i < text.length) {
      val c = text[i]
      if (c.isWhitespace() || c in ENDS_LINK) break
      val opener = CLOSERS[c]
      if (opener != null) {
        val depth = opened.getOrDefault(opener, 0)
        if (depth == 0) break
        opened[opener] = depth - 1
      } else if (c in CLOSERS.values) opened[c] = opened.getOrDefault(c, 0) + 1
      i++
    }
    while (i > start && text[i - 1] in TRAILING) i--
    return i
  }

  /** True only while the caret has not moved since the paste was committed. */
  fun caretUnmoved(afterPaste: Int?, now: EditorEditState.Selection?) =
    afterPaste != null && now != null && now.collapsed && now.end == afterPaste

  private class Wrapper(val hosts: List<String>, val path: String, val targets: List<String>)
}
