/*
 * Converts saved-text entries to and from a line-based format: a header line, then one entry per
 * line. Each entry's text is escaped so it fits on one line, and an optional code follows an
 * unescaped backslash-c marker. Decoding scans for that marker, checks the code with
 * SavedTexts.validCode, and unescapes the rest. encode and decode wrap the entry forms for plain
 * strings.
 */
package dev.localtype.keyboard

/** Text format for saved-text entries. */
object SavedTextCodec {
    const val HEADER = "localtype-saved-text 1"
    private const val CODE_ESCAPE = "\\c"

    fun encode(items: List<String>): String = encodeEntries(items.map { SavedTexts.Entry(it) })

    fun encodeEntries(entries: List<SavedTexts.Entry>): String {
        val sb = StringBuilder(HEADER).append('\n')
        for (entry in entries) {
            sb.append(escape(entry.text))
            if (entry.code != null) sb.append(CODE_ESCAPE).append(entry.code)
            sb.append('\n')
        }
        return sb.toString()
    }

    fun decode(file: String): List<String> = decodeEntries(file).map { it.text }

    fun decodeEntries(file: String): List<SavedTexts.Entry> {
        // Tolerate CRLF line endings.
        val lines = file.split('\n').map { line -> line.removeSuffix("\r") }
        // A missing or different header yields no entries at all.
        if (lines.first() != HEADER) return emptyList()
        // Blank lines are skipped, so an entry with empty text and no code is lost on a round
        // trip.
        return lines.drop(1).filter(String::isNotEmpty).map(::entry)
    }

    private fun entry(line: String): SavedTexts.Entry {
        var i = 0
        while (i < line.length - 1) {
            if (line[i] == '\\') {
                if (line[i + 1] == 'c') {
                    val code = line.substring(i + 2)
                    // If the code is invalid, the scan goes on; if nothing matches, the whole line
                    // is unescaped and the marker becomes a plain c.
                    if (SavedTexts.validCode(code)) return SavedTexts.Entry(unescape(line.substring(0, i)), code)
                }
                // Skip the whole escape sequence so an escaped backslash is not read as a code marker.
                i += 2
            } else {
                i++
            }
        }
        return SavedTexts.Entry(unescape(line))
    }

    /**
     * escape never emits backslash-c, so escaped text cannot contain a code marker.
     */
    private fun escape(text: String) =
        buildString(text.length) {
            for (char in text) {
                when (char) {
                    '\\' -> append("\\\\")
                    '\n' -> append("\\n")
                    '\r' -> append("\\r")
                    else -> append(char)
                }
            }
        }

    private fun unescape(line: String) =
        buildString(line.length) {
            var i = 0
            while (i < line.length) {
                val char = line[i++]
                // A lone trailing backslash is kept as is.
                if (char != '\\' || i == line.length) {
                    append(char)
                } else {
                    // Any other escape, including a doubled backslash, yields the escaped
                    // character itself.
                    when (val escaped = line[i++]) {
                        'n' -> append('\n')
                        'r' -> append('\r')
                        else -> append(escaped)
                    }
                }
            }
        }
}
