package dev.localtype.keyboard

/**
 * Extracts phrase candidates of at most two words from a model response.
 */
fun parsePhraseCandidates(text: String, limit: Int): List<String> = text.lineSequence()
        .flatMap { it.split(',', ';').asSequence() }
        .map { it.trim().lowercase() }
        .map { it.replace(Regex("^(?:\\d+[.)]|[-*\u2022])\\s*"), "") }
        .map { phrase ->
            phrase.split(' ')
                .map { it.replace(Regex("[^\\p{L}'\u2019]"), "") }
                .filter { it.any(Char::isLetter) }
                .take(2)
        }
        .filter { words -> words.isNotEmpty() && (words[0].length > 1 || words[0] == "a" || words[0] == "i") }
        .map { it.joinToString(" ") }
        .distinct()
        .take(limit)
        .toList()

/** Builds an instruction Gemma treats as proofreading rather than conversation. */
fun proofreadPrompt(text: String): String =
    "Proofread this text typed on a phone keyboard.\n" +
        "Fix spelling, grammar, capitalization and punctuation.\n" +
        "Keep the same words, tone, slang and meaning. Do not add or remove ideas.\n" +
        "Reply with only the corrected text and nothing else.\n\n" +
        text

/**
 * Removes the conversational labels and delimiters a language model commonly
 * adds around otherwise correct text. Null means the response is too large a
 * departure to treat as a deterministic text edit.
 */
fun cleanProofread(original: String, reply: String): String? {
    var text = reply.trim()
        .replace(
            Regex("""^(corrected( text)?|here is the corrected text|proofread( text)?)\s*:\s*""", RegexOption.IGNORE_CASE),
            "",
        )
    if (!original.trim().contains('\n')) {
        text = text.lineSequence().firstOrNull { it.isNotBlank() }?.trim().orEmpty()
    } else {
        text = text.trim()
        if (text.lines().map { it.isBlank() } != original.trim().lines().map { it.isBlank() }) return null
    }
    if (text.length >= 2 && text.first() in QUOTES && text.last() in QUOTES &&
        original.first() !in QUOTES
    ) {
        text = text.substring(1, text.lastIndex).trim()
    }
    if (text.isEmpty()) return null
    val ratio = text.length.toDouble() / original.length.coerceAtLeast(1)
    return text.takeIf { ratio in 0.60..1.60 }
}

private const val QUOTES = "\"'`\u201C\u201D\u2018\u2019"

/** Builds a stricter prompt that avoids conversational answers and numbering. */
fun predictionPrompt(context: String, limit: Int, avoid: List<String> = emptyList()): String = buildString {
    append("Act as a keyboard next-word predictor. ")
    append("Return up to $limit likely continuations of one or two words, one per line.")
    append("\nDo not use punctuation, numbering, explanations, or sentences. ")
    append("Do not repeat words already typed.\n")
    if (avoid.isNotEmpty()) {
        append("Suggest different words than these: ${avoid.joinToString(", ")}.\n")
    }
    append("Text before cursor:\n")
    append(context.takeLast(280))
}
