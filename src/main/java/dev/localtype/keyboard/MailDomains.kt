package dev.localtype.keyboard

/**
 * Offline autofill for the domain half of an e-mail address: once an `@` is
 * typed, complete a common provider (`@gmail.com`…) that extends what was typed.
 */
object MailDomains {
    /** Common providers; the typed prefix must match one of them. */
    val COMMON: List<String> = listOf(
        "gmail.com", "icloud.com", "outlook.com", "yahoo.com", "hotmail.com",
        "aol.com", "proton.me", "me.com", "live.com", "msn.com",
    )

    /**
     * The text typed after the LAST `@` in [run] (lowercased), or null when
     * there is no `@`, the `@` is at the start, the character before it is not
     * a letter, digit or one of `._-+`, or the text after it has characters
     * outside letters, digits, `.` and `-`.
     */
    fun typedAfterAt(run: String): String? {
        val at = run.lastIndexOf('@')
        // at is -1 when there is no @ and 0 when it starts the run.
        if (at <= 0) return null
        val prev = run[at - 1]
        if (!(prev.isLetterOrDigit() || prev in "._-+")) return null
        val tail = run.substring(at + 1).lowercase()
        // An empty tail ("ann@") is returned as "", and complete then offers nothing.
        if (tail.any { !it.isLetterOrDigit() && it != '.' && it != '-' }) return null
        return tail
    }

    /** Up to [limit] providers that strictly extend [typed]. */
    fun complete(typed: String, limit: Int = 3): List<String> =
        if (typed.isEmpty()) emptyList()
        else COMMON.filter { it.length > typed.length && it.startsWith(typed) }.take(limit)

}
