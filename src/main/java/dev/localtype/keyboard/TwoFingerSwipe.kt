/*
 * The four directions a two-finger swipe can resolve to, each with a string id.
 */
package dev.localtype.keyboard

enum class TwoFingerSwipe(val id: String) { LEFT("left"), RIGHT("right"), UP("up"), DOWN("down") }
