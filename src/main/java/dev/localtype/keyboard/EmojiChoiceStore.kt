/*
 * Storage contract for recently used emoji, per-emoji skin tones and a default tone.
 */
package dev.localtype.keyboard

interface EmojiChoiceStore {
    fun recent(): List<String>

    fun setRecent(recent: List<String>)

    fun tones(): Map<String, Int>

    fun setTone(base: String, tone: Int, defaultTone: Int)
    fun defaultTone(): Int
}
