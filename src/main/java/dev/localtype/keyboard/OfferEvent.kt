package dev.localtype.keyboard

/**
 * One suggestion-strip refresh: its input, the intermediate results and the
 * answer.
 */
data class OfferEvent(
    val context: String, val prefix: String, val touchCount: Int, val revisited: Boolean,
    val mode: Char, val branch: Char,
    val shown: Boolean,
    val ranked: List<Pair<String, Int>>, val slots: List<String>,
    val src3: String, val modelCount: Int,
    val dict: Int, val us: Int, val rus: Int,
    val stripRevision: Int,
)
