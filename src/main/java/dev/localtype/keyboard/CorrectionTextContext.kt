/*
 * Captures the word before the one being typed and whether that point starts a sentence. capture
 * uses wordStart to skip the trailing partial word, skips spaces and tabs, then uses wordStart
 * again to cut out the previous word.
 */
package dev.localtype.keyboard

/** Minimal pre-boundary text snapshot; stores only the immediately preceding word. */
data class CorrectionTextContext(
    val previous: String?,
    val sentenceStart: Boolean
) {
    companion object {
        fun capture(
            typedContext: String,
            marks: String = ""
        ): CorrectionTextContext {
            // For "Hello wor", terminal goes 6 then 5 and previous is "Hello" normalized; for "Hi.
            // " the period makes sentenceStart true and previous null.
            var terminal = wordStart(typedContext, typedContext.length, marks)
                ?: typedContext.length
            while (terminal > 0 && typedContext[terminal - 1] in " \t") terminal--
            val sentenceStart = terminal == 0 || typedContext[terminal - 1] in ".!?\n"
            val boundaryIsWord = terminal > 0 &&
                (typedContext[terminal - 1].isLetter() || marks.contains(typedContext[terminal - 1]))
            val previous = boundaryIsWord
                .takeIf { it }
                ?.let { wordStart(typedContext, terminal, marks) }
                ?.let { typedContext.substring(it, terminal) }
                ?.let(AdaptiveNgramModel::normalize)
            return CorrectionTextContext(previous, sentenceStart)
        }

        private fun wordStart(text: String, end: Int, marks: String): Int? {
            var start = end
            while (start > 0) {
                val codePoint = Character.codePointBefore(text, start)
                val separator = codePoint == '\''.code || codePoint == '\u2019'.code || codePoint == '-'.code
                // Marks match only as single chars, so no code point above 0xffff counts as a
                // mark.
                val mark = codePoint <= 0xffff && marks.contains(codePoint.toChar())
                if (!Character.isLetter(codePoint) && !separator && !mark) break
                start -= Character.charCount(codePoint)
            }
            // Leading apostrophes, hyphens and marks are trimmed so the word starts at a letter; a
            // run without letters gives null.
            while (start < end) {
                val codePoint = Character.codePointAt(text, start)
                if (Character.isLetter(codePoint)) return start
                start += Character.charCount(codePoint)
            }
            return null
        }
    }
}
