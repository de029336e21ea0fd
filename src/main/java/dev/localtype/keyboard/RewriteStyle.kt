package dev.localtype.keyboard

/**
 * The style a piece of text can be rewritten in.
 */
enum class RewriteStyle { SHORTER, FORMAL, FRIENDLY }
