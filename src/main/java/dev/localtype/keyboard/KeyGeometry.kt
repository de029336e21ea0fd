package dev.localtype.keyboard

/**
 * QWERTY letter geometry for callers without a layout at hand. Engines working
 * with a custom layout can build a [LetterGeometry] from the active [KeyboardLayout].
 */
object KeyGeometry {
    /**
     * Every method uses the fixed QWERTY geometry, never the active layout.
     */
    private val qwerty = LetterGeometry.QWERTY

    fun center(letter: Char): Touch? = qwerty.center(letter)

    fun touchOn(letter: Char, dx: Float, dy: Float): Touch? = qwerty.touchOn(letter, dx, dy)

    fun nearest(touch: Touch): Char = qwerty.nearest(touch)

    fun squaredDistance(touch: Touch, letter: Char): Float? = qwerty.squaredDistance(touch, letter)

    fun distance(a: Char, b: Char): Float? = qwerty.distance(a, b)
}
