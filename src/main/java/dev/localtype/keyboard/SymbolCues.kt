/*
 * Checks whether the text just typed ends in a cue, and reports how many trailing characters to
 * replace and with which symbol.
 */
package dev.localtype.keyboard

/** Replaces typed plain-text cues such as (c) or -> with their symbols. */
object SymbolCues {
    val CUES = listOf(
        "(tm)" to "™", "(sm)" to "℠", "(c)" to "©", "(r)" to "®", "(p)" to "℗",
        "+/-" to "±", "<->" to "↔", "<=>" to "⇔", "->" to "→", "<-" to "←", "=>" to "⇒",
        "!=" to "≠", "<=" to "≤", ">=" to "≥", "+-" to "±",
        "1/2" to "½", "1/3" to "⅓", "2/3" to "⅔", "1/4" to "¼", "3/4" to "¾", "1/8" to "⅛")
    val WORDS = mapOf("copyright" to "©", "trademark" to "™")

    data class Found(val replace: Int, val symbol: String)

    fun find(run: String, word: String): Found? {
        val lower = run.lowercase()
        // The first suffix in list order wins, so "<->" must stay ahead of "->", which it also
        // ends with.
        CUES.firstOrNull { (cue, _) -> lower.endsWith(cue) }?.let { (cue, symbol) ->
            val predecessor = run.getOrNull(run.length - cue.length - 1)
            // Fraction cues are skipped after a digit or slash. For example, in "11/2" the
            // character before "1/2" is '1', so it is not turned into "1½".
            if (!cue[0].isDigit() || predecessor?.let { it.isDigit() || it == '/' } != true) {
                return Found(cue.length, symbol)
            }
        }
        // The word must stand alone: it is either the whole run or preceded by a character that is
        // not a letter or digit.
        if (word.isNotEmpty() && run.endsWith(word) &&
            (run.length == word.length || !run[run.length - word.length - 1].isLetterOrDigit())) {
            WORDS[word.lowercase()]?.let { return Found(word.length, it) }
        }
        return null
    }
}
