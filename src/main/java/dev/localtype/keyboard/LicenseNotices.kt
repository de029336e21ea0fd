package dev.localtype.keyboard

/**
 * Lists the notices shipped in the assets and splits their texts into blocks for display.
 *
 * Everything here is pure: the callers pass in the file names found in [FOLDER] and
 * [SOFTWARE_FOLDER], and the texts read from them.
 */
object LicenseNotices {
    /** The asset folder of the top-level notices. */
    const val FOLDER = "licenses"

    /** The asset folder of the per-dependency texts. */
    const val SOFTWARE_FOLDER = "licenses/android"

    /** How many lines a block of a *fixed-layout* text may run by default. */
    const val BLOCK_LINES = 40

    /** What a tab in a fixed-layout line becomes: three spaces. */
    private const val COLUMN_GAP = "   "

    /**
     * The characters a heading ends its sentence with; a comment line after such a heading starts
     * a heading of its own instead of continuing it.
     */
    private const val SENTENCE_END = ".!?:"

    /** How long every line but the last of a wrapped paragraph runs at least. */
    private const val FILLED = 40

    /** The file names of licence texts, as opposed to data notices. */
    private val LICENSE_TEXT = Regex("(?i)(?:.*licen[cs]e.*|copying.*|apache.*|mit|bsd.*|.*gpl.*|mpl.*|cc-by.*|ofl.*)\\.txt")

    /** Markup that keeps a line from being rejoined with the lines around it. */
    private val MARKED = Regex("^(?:[-*+\u2022]\\s|\\(?\\d+[.)]\\s|[=_*-]{3,}|\\|)")

    /** A bracketed reference. */
    private val BRACKETED = Regex("^\\[[^\\]]+\\]")

    /** A line that is a link and nothing more. */
    private val BARE_LINK = Regex("^https?://\\S+\$")

    /**
     * The page's layout: the notices in their sections, in the sections' order, each sorted by
     * title regardless of case, and titled by file name.
     */
    fun notices(top: List<String>, software: List<String>): List<Notice> {
        val shipped = top.filter(::shown)
            .map { name -> Notice("$FOLDER/$name", title(name), if (LICENSE_TEXT.matches(name)) Section.TEXTS else Section.DATA) }
        val fellows = software.filter(::shown)
            .map { name -> Notice("$SOFTWARE_FOLDER/$name", title(name), Section.SOFTWARE) }
        return (shipped + fellows).sortedWith(compareBy(Notice::section).thenBy { it.title.lowercase() })
    }

    /** A shown entry is one directly in its folder, as text. */
    private fun shown(name: String) = name.endsWith(".txt") && '/' !in name

    /** The name the page gives a text: the file's own, unadorned. */
    fun title(name: String): String = name.removeSuffix(".txt")

    /**
     * A short description drawn from the text itself: its first line with a letter in it,
     * trimmed, or nothing if there is none.
     */
    fun summary(text: String): String = text.lineSequence()
        .map { it.trim().trimStart('#', '*', '=', '-').trim() }
        .firstOrNull { line -> line.any(Char::isLetter) }
        .orEmpty()

    /**
     * One piece of a text --- a paragraph of prose, or a run of lines that keep their own layout.
     *
     * [indent] is the indent the piece is set at.
     */
    data class Block(val text: String, val prose: Boolean, val indent: Int = 0)

    /** A shipped text: its asset path, its title and the section it is listed under. */
    data class Notice(val path: String, val title: String, val section: Section)

    /** The sections of the page, in their order. */
    enum class Section {
        DATA,
        SOFTWARE,
        TEXTS,
    }

    /**
     * Splits a text into reading-order [Block]s.
     *
     * A paragraph is any run of non-blank lines, ending at a blank line or a comment (`#`).
     * A paragraph that reads as wrapped prose is rejoined into one block; any other run is kept
     * verbatim, in blocks of at most [maxLines] lines.
     */
    fun blocks(text: String, maxLines: Int = BLOCK_LINES): List<Block> {
        require(maxLines > 0)
        val blocks = mutableListOf<Block>()
        val pending = ArrayList<String>()
        // The heading just added, while nothing but further comment lines has followed it.
        var heading = -1

        /** Turns the pending lines into blocks. */
        fun close() {
            if (pending.isEmpty()) return
            val indent = pending.minOf(::indentOf)
            if (wrapped(pending))
                blocks.add(Block(joined(pending.map { it.trimStart() }), prose = true, indentOf(pending.first())))
            else
                for (run in pending.chunked(maxLines))
                    blocks.add(
                        Block(
                            run.joinToString(separator = "\n") { it.drop(indent).replace("\t", COLUMN_GAP) },
                            prose = false, indent,
                        ),
                    )
            pending.clear()
        }
        for (line in text.lineSequence()) when {
            line.isBlank() -> {
                close()
                heading = -1
            }
            line.startsWith("#") && !line.contains('\t') && line.any(Char::isLetter) -> {
                val note = line.trimStart('#').trim()
                close()
                // A comment directly after a heading continues it, unless the heading ends its
                // sentence.
                if (heading < 0 || blocks[heading].text.last() in SENTENCE_END)
                    blocks.add(Block(note, prose = true)).also { heading = blocks.lastIndex }
                else
                    blocks[heading].let { blocks[heading] = Block("${it.text} $note", prose = true) }
            }

            else -> {
                pending.add(line.trimEnd())
                heading = -1
            }
        }
        close()
        return blocks
    }

    /** The width of a line's leader. */
    private fun indentOf(line: String): Int = line.length - line.trimStart(' ', '\t').length

    /**
     * Whether a run of lines is prose wrapped at a column: no tabs, no comment, every body line at
     * one indent and free of markup, and every line but the last filled out.
     */
    private fun wrapped(lines: List<String>): Boolean {
        if (lines.any { it.contains('\t') }) return false
        val first = lines.first().trimStart()
        if (first.startsWith("#")) return false
        val rest = lines.drop(1)
        if (rest.isEmpty()) return true
        val indent = indentOf(rest.first())
        val marked = MARKED.containsMatchIn(first) || BRACKETED.containsMatchIn(first)
        rest.forEachIndexed { index, line ->
            val body = line.trimStart()
            if (indentOf(line) != indent || MARKED.containsMatchIn(body)) return false
            // A bracketed line after one that ends in punctuation starts an entry of its own.
            if (BRACKETED.containsMatchIn(body) && lines[index].last() in ".;:,") return false
            if (marked && BARE_LINK.matches(body)) return false
        }
        if (indent > indentOf(lines.first()) && !marked) return false
        return lines.dropLast(1).all { it.trimStart().length >= FILLED }
    }

    /** Joins lines with single spaces, rejoining a word hyphenated across a line break. */
    private fun joined(lines: List<String>): String {
        val builder = StringBuilder()
        lines.forEachIndexed { index, line ->
            if (index > 0 && !(builder.endsWith('-') && builder.length >= 2 &&
                    builder[builder.length - 2].isLetter() && line.first().isLetter())
            ) {
                builder.append(' ')
            }
            builder.append(line)
        }
        return builder.toString()
    }
}
