package dev.localtype.keyboard

/**
 * Where each key sits: the x and row centre of every letter.
 *
 * Letters missing from the map are NaN.
 */
class GestureLayout(centers: Map<Char, Touch>) {
    /**
     * The touch's y is stored as the row; a letter without a centre stays NaN, and GestureIndex
     * drops words using it.
     */
    val x = FloatArray(LETTERS) { centers['a' + it]?.x ?: Float.NaN }
    val row = FloatArray(LETTERS) { centers['a' + it]?.y ?: Float.NaN }

    companion object {
        const val LETTERS = 26

        /**
         * The !! throws when this is first used if any letter a–z has no centre.
         */
        val QWERTY = GestureLayout(('a'..'z').associateWith { KeyGeometry.center(it)!! })
    }
}
