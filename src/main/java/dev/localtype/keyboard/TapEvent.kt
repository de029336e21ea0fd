/*
 * Records one tap with its surrounding text, strip revision and verification flag.
 */
package dev.localtype.keyboard

data class TapEvent(
    val contextBeforeWord: String,
    val prefix: String,
    val idx: Int,
    val word: String,
    val src: Char,
    val prev: String?,
    val stripRevision: Int,
    val verified: Boolean
)
