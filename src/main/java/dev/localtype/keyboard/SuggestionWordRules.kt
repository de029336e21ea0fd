/*
 * Keeps a fixed per-language set of spellings the suggestion strip must not offer, and picks the
 * set by the language profile's english flag.
 */
package dev.localtype.keyboard

/**
 * Words the strip does not offer, per language.
 */
object SuggestionWordRules {

    /**
     * Entries are all lowercase and set membership is exact, so "Goin" is not in the set.
     */
    val ENGLISH: Set<String> = setOf(
        // -ing words spelled without the "g"
        "askin", "bein", "callin", "comin", "cryin", "dancin", "darlin", "doin", "drinkin",
        "drivin", "eatin", "fallin", "feelin", "freakin", "friggin", "gettin", "givin", "goin",
        "hangin", "havin", "keepin", "kiddin", "killin", "leavin", "livin", "lookin", "lovin",
        "lyin", "makin", "mornin", "morphin", "motherfuckin", "movin", "nothin", "playin",
        "puttin", "rockin", "runnin", "sayin", "seein", "shootin", "singin", "sittin", "smokin",
        "somethin", "startin", "stayin", "talkin", "tellin", "thinkin", "tryin", "waitin",
        "walkin", "watchin", "workin",
    )

    /** The list for [language]; only English has one. */
    fun forLanguage(language: LanguageProfile): Set<String> =
        if (language.english) ENGLISH else emptySet()

    /** Whether [word], in any case, is one the strip does not offer in [language]. */
    fun isExcluded(word: String, language: LanguageProfile = LanguageProfile.ENGLISH): Boolean =
        word.lowercase() in forLanguage(language)
}
