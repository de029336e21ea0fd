package dev.localtype.keyboard

import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Prompt building and reply cleaning for AI composer rewrites.
 * Models often wrap the answer in a lead-in ("Here is the shorter message: ...") or in quotes;
 * the cleaning here strips exactly that, and rejects replies that are empty or clearly not a rewrite.
 */
object Rewriting {
    fun prompt(
        style: RewriteStyle,
        text: String,
    ): String {
        val sb = StringBuilder("Rewrite this text typed on a phone keyboard.\n")
        sb.append(
            when (style) {
                RewriteStyle.SHORTER -> "Make it shorter and simpler, keeping every idea."
                RewriteStyle.FORMAL -> "Make it more formal and polite."
                RewriteStyle.FRIENDLY -> "Make it warmer and friendlier."
            },
        )
        sb.append(
            "\nKeep the meaning, the language, names and numbers. Do not add new facts.\n" +
                "Reply with only the rewritten text and nothing else.\n\n",
        )
        sb.append(text)
        return sb.toString()
    }

    /** Cleans a reply; returns the rewrite, or null if it is empty or not plausibly a rewrite of [original]. */
    fun clean(
        original: String,
        reply: String,
        style: RewriteStyle,
    ): String? {
        var out = reply.trim()
        out = LEAD_IN.replace(out, "").trim()
        // Strip wrapping quotes only when the original was not itself wrapped in quotes.
        if (out.length >= 2 && out.first() in QUOTES && out.last() in QUOTES) {
            // A blank original gives null here, so a quoted reply still has its quotes stripped.
            val origFirst = original.trimStart().firstOrNull()
            if (origFirst == null || origFirst !in QUOTES) out = out.substring(1, out.length - 1).trim()
        }
        // For one-line inputs keep only the first non-blank line of the reply;
        // multi-line inputs may legitimately come back multi-line.
        if (!original.contains('\n')) out = out.lineSequence().firstOrNull { it.isNotBlank() }?.trim() ?: ""
        if (out.isEmpty()) return null
        // coerceAtLeast(1) avoids dividing by zero when the original is blank. For example, an
        // 11-character original with a 5-character reply gives a ratio of about 0.45.
        val ratio = out.length.toDouble() / original.trim().length.coerceAtLeast(1)
        // Reject replies whose length is implausible for a rewrite of the original.
        val (minRatio, maxRatio) = if (style == RewriteStyle.SHORTER) 0.15 to 1.2 else 0.5 to 2.5
        // For a 100-character original, SHORTER accepts 15 to 120 characters and the other styles
        // accept 50 to 250.
        if (ratio !in minRatio..maxRatio) return null
        return out
    }

    /**
     * The first and last quote need not match, so a reply like “hi" is also unwrapped.
     */
    private const val QUOTES = "\"“”'"

    /**
     * Anchored at the start, so only a leading lead-in is removed. The first branch drops
     * everything up to the first colon on that line.
     */
    private val LEAD_IN =
        Regex(
            """^(here is|here's|sure[,!.]?\s*here is|sure[,!.]?\s*here's)[^:\n]*:\s*""" +
                """|^(rewritten( text)?|rewrite)\s*:\s*""",
            RegexOption.IGNORE_CASE,
        )
}
