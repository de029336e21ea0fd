package dev.localtype.keyboard

/**
 * Parse a word list — one word per line, comma-separated columns (the word in
 * the first column), or Gboard's exported personal dictionary (a
 * `# Gboard Dictionary` header line, the word in the second column) — into a
 * de-duplicated word list.
 *
 * Words are kept verbatim (case and all).
 */
object WordListImport {
    /** Cap file size. */
    const val MAX_BYTES = 1 shl 20

    /** Cap line count, independent of size, against pathological inputs. */
    const val MAX_LINES = 20_000

    fun parse(text: String): List<String> {
        val words = LinkedHashSet<String>()
        var gboard = false
        for ((i, raw) in text.removePrefix("\uFEFF").lineSequence().withIndex()) {
            if (i >= MAX_LINES) break
            val line = raw.trim()
            if (line.isEmpty()) continue
            if (line.startsWith("#")) {
                if (line.startsWith("# Gboard Dictionary")) gboard = true
                continue
            }
            // Split into columns; a line that yields a single column is split on commas instead.
            var cols = raw.trimEnd('\r', '\t').split('\t')
            if (cols.size == 1) cols = raw.split(',')
            val col = if (gboard && cols.size >= 2) cols[1] else cols[0]
            val word = col.trim().trim('"').trim()
            if (word.isNotEmpty()) words += word
        }
        return words.toList()
    }
}
