@file:JvmName("KeyboardLayoutKt")

package dev.localtype.keyboard

/**
 * The first alternate is the long-press character; null when the key has none.
 */
val Key.longPress: String? get() = alternates.firstOrNull()

/**
 * The long-press character to show on the key cap, or null when none is shown.
 */
val Key.holdHint: String?
    get() {
        val hold = longPress ?: return null
        // Digits always show. Symbols show on letter keys. Otherwise the hint shows only on keys
        // whose label is not a letter or digit, or that are wider than one unit.
        if (hold.first().isDigit()) return hold
        if (label.firstOrNull()?.isLetter() == true && !hold.first().isLetterOrDigit()) return hold
        return if (label.firstOrNull()?.isLetterOrDigit() == false || width > 1.0f) hold else null
    }

val Key.isSpacer: Boolean get() = action == KeyAction.Text("")

/**
 * Projects a table of letter keys into a continuous geometry. The Nth row that
 * holds letters has y = N + 0.5, and every key owns one unit of x times its width.
 */
fun LetterGeometry.Companion.from(layout: KeyboardLayout): LetterGeometry {
    val points = buildMap<Char, Touch> {
        var row = 0
        for (keys in layout.rows) {
            if (keys.isEmpty()) continue
            // Rows without letters don't advance row, so the first letter row has y = 0.5.
            if (keys.none { it.letter() != null }) continue
            var left = 0f
            for (key in keys) {
                val letter = key.letter()
                if (letter != null) {
                    put(letter, Touch(left + key.width / 2f, row + 0.5f))
                }
                // Non-letter keys still take up x, so a width-1.5 key before a letter shifts it by
                // 1.5.
                left += key.width
            }
            row++
        }
    }
    return LetterGeometry.of(points)
}

/**
 * The key must type its own label, so a key labelled "a" that types "A" is left out.
 */
internal fun Key.letter(): Char? =
    label.singleOrNull()?.takeIf { it.isLetter() && action == KeyAction.Text(label) }
