package dev.localtype.keyboard

/**
 * Apostrophe insertion for contractions typed without the apostrophe. Entries in [ALWAYS] are always
 * flagged. The ambiguous forms ill / id / lets are flagged only at sentence start, after a comma or
 * after a clause-joining conjunction such as "and" / "but".
 */
object Contractions {
    private val ALWAYS: Map<String, String> = mapOf(
        // negations
        "dont" to "don't", "doesnt" to "doesn't", "didnt" to "didn't", "isnt" to "isn't", "arent" to "aren't",
        "wasnt" to "wasn't", "werent" to "weren't", "havent" to "haven't", "hasnt" to "hasn't",
        "hadnt" to "hadn't", "couldnt" to "couldn't", "wouldnt" to "wouldn't", "shouldnt" to "shouldn't",
        // subject / verb
        "im" to "i'm", "ive" to "i've",
        "youre" to "you're", "theyre" to "they're", "youve" to "you've", "weve" to "we've", "theyve" to "they've",
        "youll" to "you'll", "theyll" to "they'll",
        // that / here / there / what / modals
        "thats" to "that's", "theres" to "there's", "heres" to "here's",
        "cant" to "can't", "wont" to "won't", "whats" to "what's",
        "hes" to "he's", "shes" to "she's",
    )
    private val AMBIGUOUS: Map<String, String> = mapOf("ill" to "i'll", "id" to "i'd", "lets" to "let's")
    private val CONJUNCTIONS = setOf("and", "but", "so", "then")

    /**
     * afterComma defaults to false, so callers that omit it rely only on sentence start or a
     * conjunction.
     */
    fun propose(
        word: String,
        previous: String?,
        sentenceStart: Boolean,
        afterComma: Boolean = false,
    ): Corrector.Correction? {
        // Lookups are case-sensitive, so a capitalised form like "Dont" gets no correction here.
        ALWAYS[word]?.let { return Corrector.Correction(it, true) }
        val apostrophe = AMBIGUOUS[word] ?: return null
        // Outside these contexts an ambiguous word still returns a correction, flagged false. A
        // null previous counts as no conjunction.
        val shipping = sentenceStart || afterComma || previous in CONJUNCTIONS
        return Corrector.Correction(apostrophe, shipping)
    }
}
