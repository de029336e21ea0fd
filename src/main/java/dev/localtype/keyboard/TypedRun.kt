package dev.localtype.keyboard

/**
 * The characters typed since the last reset, without whitespace: the shape of an address being
 * typed. Each append is checked against the text that stood before it, so the run never claims
 * text the field no longer ends with.
 */
class TypedRun {
    private val run = StringBuilder()

    val length: Int
        get() = run.length

    /** An address has a dot after its first character. */
    val mayBeAddress: Boolean
        get() = run.indexOf(".") > 0

    fun reset() = run.setLength(0)

    /** [text] was committed after [before]; a [before] that no longer ends with the run starts a new one. */
    fun appended(before: String?, text: String?) {
        if (text.isNullOrEmpty()) return
        if (before != null && !before.endsWith(run)) reset()
        run.append(text)
        // Whitespace ends a run; only what follows the last one is kept.
        val cut = run.indexOfLast { it.isWhitespace() }
        if (cut >= 0) run.delete(0, cut + 1)
    }

    /** [count] characters were deleted from the end of [before]. */
    fun deleted(before: String, count: Int) {
        if (count <= 0) return
        // A deletion that reaches past the run leaves its start unknown.
        if (count > run.length || !before.endsWith(run)) reset() else run.setLength(run.length - count)
    }

    /** The run, when [context] still ends with it and it starts a word there; otherwise null. */
    fun current(context: String): String? {
        if (run.isEmpty() || !context.endsWith(run)) return null
        val start = context.length - run.length
        // A run begun inside a word is not the whole word.
        if (start > 0 && !context[start - 1].isWhitespace()) return null
        return run.toString()
    }
}
