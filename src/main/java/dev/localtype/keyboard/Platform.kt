/*
 * Provides Unicode and byte helpers: a mapping from CharCategory to the numbers codePointType
 * returns, letter and digit tests on those numbers, conversion between code points and UTF-16
 * surrogate pairs, and lowercase hex. The whole-array crc32 delegates to the ranged crc32.
 */
package dev.localtype.keyboard


/** The number [Character.getType] uses for this category. */
fun CharCategory.javaType(): Int = when (this) {
    // The when skips 17, jumping from FORMAT at 16 to PRIVATE_USE at 18.
    CharCategory.UNASSIGNED -> 0
    CharCategory.UPPERCASE_LETTER -> 1
    CharCategory.LOWERCASE_LETTER -> 2
    CharCategory.TITLECASE_LETTER -> 3
    CharCategory.MODIFIER_LETTER -> 4
    CharCategory.OTHER_LETTER -> 5
    CharCategory.NON_SPACING_MARK -> 6
    CharCategory.ENCLOSING_MARK -> 7
    CharCategory.COMBINING_SPACING_MARK -> 8
    CharCategory.DECIMAL_DIGIT_NUMBER -> 9
    CharCategory.LETTER_NUMBER -> 10
    CharCategory.OTHER_NUMBER -> 11
    CharCategory.SPACE_SEPARATOR -> 12
    CharCategory.LINE_SEPARATOR -> 13
    CharCategory.PARAGRAPH_SEPARATOR -> 14
    CharCategory.CONTROL -> 15
    CharCategory.FORMAT -> 16
    CharCategory.PRIVATE_USE -> 18
    CharCategory.SURROGATE -> 19
    CharCategory.DASH_PUNCTUATION -> 20
    CharCategory.START_PUNCTUATION -> 21
    CharCategory.END_PUNCTUATION -> 22
    CharCategory.CONNECTOR_PUNCTUATION -> 23
    CharCategory.OTHER_PUNCTUATION -> 24
    CharCategory.MATH_SYMBOL -> 25
    CharCategory.CURRENCY_SYMBOL -> 26
    CharCategory.MODIFIER_SYMBOL -> 27
    CharCategory.OTHER_SYMBOL -> 28
    CharCategory.INITIAL_QUOTE_PUNCTUATION -> 29
    CharCategory.FINAL_QUOTE_PUNCTUATION -> 30
}

fun crc32(data: ByteArray): Long = crc32(data, 0, data.size)

fun hex(bytes: ByteArray): String {
    val s = StringBuilder(bytes.size * 2)
    for (b in bytes) {
        // toInt sign-extends, and masking after the shift keeps four bits, so byte -1 gives 15
        // twice and becomes "ff", while 0x0A becomes "0a".
        s.append("0123456789abcdef"[(b.toInt() ushr 4) and 0xF])
        s.append("0123456789abcdef"[b.toInt() and 0xF])
    }
    return s.toString()
}


/**
 * 1..5 are the five letter categories in javaType; 9 below covers decimal digits only, not letter
 * or other numbers.
 */
fun isLetterCodePoint(codePoint: Int): Boolean = codePointType(codePoint) in 1..5
fun isDigitCodePoint(codePoint: Int): Boolean = codePointType(codePoint) == 9

fun codePointString(codePoint: Int): String =
    if (codePoint < 0x10000) codePoint.toChar().toString()
    else { val n = codePoint - 0x10000; charArrayOf((0xD800 + (n ushr 10)).toChar(),
        (0xDC00 + (n and 1023)).toChar()).concatToString() }

/** Code point starting at [index] (a high surrogate pairs with the following low). */
fun codePointAt(text: CharSequence, index: Int): Int {
    val c = text[index]
    // A high surrogate at the end of text, or one not followed by a low surrogate, is returned as
    // its own code unit.
    if (c.isHighSurrogate() && index + 1 < text.length && text[index + 1].isLowSurrogate())
        // This inverts codePointString: 0xD83D, 0xDE00 gives (0x3D shl 10) + 0x10000 + 0x200 =
        // 0x1F600.
        return ((c.code - 0xD800) shl 10) + 0x10000 + (text[index + 1].code - 0xDC00)
    return c.code
}

/** Code point ending just before [index] (a low surrogate pairs with the preceding high). */
fun codePointBefore(text: CharSequence, index: Int): Int {
    // index must be at least 1. A low surrogate with no high surrogate before it is returned
    // alone.
    val c = text[index - 1]
    if (c.isLowSurrogate() && index - 2 >= 0 && text[index - 2].isHighSurrogate())
        return ((text[index - 2].code - 0xD800) shl 10) + 0x10000 + (c.code - 0xDC00)
    return c.code
}

/**
 * Gives how many chars to step past a value from codePointAt.
 */
fun charCount(codePoint: Int): Int = if (codePoint >= 0x10000) 2 else 1


