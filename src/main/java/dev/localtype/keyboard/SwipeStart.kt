/*
 * Three start outcomes: Off, Accepted, or Refused carrying a SwipeRefusal.
 */
package dev.localtype.keyboard

sealed interface SwipeStart {
    data object Off : SwipeStart
    data object Accepted : SwipeStart
    data class Refused(val reason: SwipeRefusal) : SwipeStart
}
