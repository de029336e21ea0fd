package dev.localtype.keyboard

/** The key box picked for one tap, the key width, and the aim shift applied, if any. */
data class AimTarget(val box: Box, val keyWidth: Float, val shift: AimShift?)
