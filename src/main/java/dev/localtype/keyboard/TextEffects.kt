/*
 * Turns a short string into a decorative Unicode variant. preview checks the input code point by
 * code point, then rewrites each code point for the chosen Style using lookup tables, block
 * offsets or added combining marks. It returns null for rejected input or oversized output.
 */
package dev.localtype.keyboard

object TextEffects {
    enum class Style {
        SMALL_CAPS,
        SUPERSCRIPT,
        MONOSPACE,
        FULLWIDTH,
        CURSED,
    }

    const val MAX_INPUT = 256
    const val MAX_OUTPUT = 2048

    fun preview(original: String, style: Style): String? {
        // Both limits count UTF-16 chars, so a supplementary character uses two.
        if (original.isEmpty() || original.length > MAX_INPUT) return null
        // Rejects surrogates, control characters and runs of more than two combining marks.
        var combining = 0
        val codepoints = mutableListOf<Int>()
        var index = 0
        while (index < original.length) {
            val codepoint = original.codePointAt(index)
            // codePointAt joins a valid surrogate pair into one code point above 0xFFFF, so only
            // an unpaired half lands in this range.
            if (codepoint in 0xD800..0xDFFF) return null
            if (
                Character.isISOControl(codepoint) &&
                codepoint != '\n'.code &&
                codepoint != '\t'.code
            ) {
                return null
            }
            // Consecutive marks raise the count and anything else resets it: a letter with two
            // accents passes, and a third accent returns null.
            combining =
                if (Character.getType(codepoint) in mark) {
                    combining + 1
                } else {
                    0
                }
            if (combining > 2) return null
            codepoints += codepoint
            index += Character.charCount(codepoint)
        }
        val output = buildString {
            codepoints.forEachIndexed { position, value ->
                val letter = if (value in 'A'.code..'Z'.code) value + 32 else value
                when (style) {
                    Style.SMALL_CAPS ->
                        if (letter in 'a'.code..'z'.code) append(small[letter - 'a'.code])
                        else appendCodePoint(value)
                    Style.SUPERSCRIPT ->
                        if (letter in 'a'.code..'z'.code) append(raised[letter - 'a'.code])
                        else appendCodePoint(value)
                    // For example, 'C' gives 0x1D670 + 2 = 0x1D672, a supplementary code point
                    // that takes two chars.
                    Style.MONOSPACE ->
                        appendCodePoint(
                            when (value) {
                                in 'A'.code..'Z'.code -> 0x1D670 + value - 'A'.code
                                in 'a'.code..'z'.code -> 0x1D68A + value - 'a'.code
                                in '0'.code..'9'.code -> 0x1D7F6 + value - '0'.code
                                else -> value
                            }
                        )
                    // For example, '!' (0x21) becomes 0xFF01, while the space maps to the
                    // ideographic space instead.
                    Style.FULLWIDTH ->
                        appendCodePoint(
                            when (value) {
                                ' '.code -> 0x3000
                                in 0x21..0x7E -> value + 0xFEE0
                                else -> value
                            }
                        )
                    Style.CURSED -> {
                        appendCodePoint(value)
                        if (Character.isLetter(value)) {
                            // Marks are skipped when the next code point is already a mark, so
                            // existing accent runs do not grow.
                            if (codepoints.getOrNull(position + 1)?.let(::isMark) != true) {
                                append("\u0301\u0332")
                            }
                        }
                    }
                }
            }
        }
        // Checked after styling, since surrogate pairs and added marks make the output longer than
        // the input.
        return output.takeIf { it.length <= MAX_OUTPUT }
    }

    private val small = "ᴀʙᴄᴅᴇꜰɢʜɪᴊᴋʟᴍɴᴏᴘqʀꜱᴛᴜᴠᴡxʏᴢ".toList()
    private val raised = "ᵃᵇᶜᵈᵉᶠᵍʰⁱʲᵏˡᵐⁿᵒᵖqʳˢᵗᵘᵛʷˣʸᶻ".toList()
    private val mark = listOf(
        Character.NON_SPACING_MARK.toInt(),
        Character.COMBINING_SPACING_MARK.toInt(),
        Character.ENCLOSING_MARK.toInt(),
    )

    private fun isMark(value: Int) = Character.getType(value) in mark
}
