package dev.localtype.keyboard

/** The offset added to one tap's aim. */
data class AimShift(val dx: Float, val dy: Float)
