/*
 * Picks the extra words the strip can offer and pages through them three at a time, with page 0
 * showing none and paging wrapping back to it.
 */
package dev.localtype.keyboard

/**
 * Whether the strip's More Words controls appear, and which words a page shows.
 *
 * Candidates are the ranked words excluding those already on the strip; paging
 * shows three at a time and returns to page 0 past the last.
 */
object MoreWordsRules {
    const val RANKED = 9

    /** How many words a page shows. */
    const val PAGE = 3

    /** Ranked words not already on the strip, compared case-insensitively, without duplicates, at most six. */
    fun extras(onStrip: List<String>, ranked: List<String>): List<String> {
        // Blank strip entries are skipped, and the lowercase set makes matching ignore case.
        val strip = onStrip.filter { it.isNotBlank() }.mapTo(HashSet()) { it.lowercase() }
        return ranked
            .filter { it.isNotBlank() && it.lowercase() !in strip }
            .distinctBy { it.lowercase() }
            .take(6)
    }

    fun shows(
        wanted: Boolean,
        sparkleShown: Boolean,
        extras: List<String>,
    ): Boolean = wanted && !sparkleShown && extras.isNotEmpty()

    /** The next page, or back to page 0 once this one is the last. */
    fun next(page: Int, extras: Int): Int {
        // Ceiling division: 5 extras give 2 pages, so pages go 0, 1, 2, then back to 0; no extras
        // keep page 0.
        val pages = (extras + PAGE - 1) / PAGE
        return if (page >= pages) 0 else page + 1
    }

    /** The words a page shows; empty for page 0. */
    fun words(extras: List<String>, page: Int): List<String> =
        if (page < 1) emptyList() else extras.drop((page - 1) * PAGE).take(PAGE)
}
