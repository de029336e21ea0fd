package dev.localtype.keyboard

/** A touch point in key units, compared by value. */
data class Touch(val x: Float, val y: Float)
