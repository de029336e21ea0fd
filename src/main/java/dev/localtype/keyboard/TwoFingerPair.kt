/*
 * Follows the two pointers of one two-finger gesture, each in its own GestureClassifier track, and
 * measures time from start. add returns true only on the single call where the gesture first
 * becomes active, and swipe classifies only after that.
 */
package dev.localtype.keyboard

/** State for one two-finger gesture. */
class TwoFingerPair(
    val first: Int,
    firstX: Float,
    firstY: Float,
    val second: Int,
    secondX: Float,
    secondY: Float,
    private val start: Long,
) {
    private val firstTrack = GestureClassifier.Track(firstX, firstY)
    private val secondTrack = GestureClassifier.Track(secondX, secondY)
    var active = false
        private set

    fun has(pointer: Int): Boolean = pointer == first || pointer == second

    fun add(pointer: Int, x: Float, y: Float, time: Long): Boolean {
        when (pointer) {
            first -> firstTrack.add(x, y)
            second -> secondTrack.add(x, y)
            else -> return false
        }
        // Once active, the pair never goes back, so this check and its true result happen at most
        // once.
        if (!active && GestureClassifier.activates(firstTrack, secondTrack, time - start)) {
            active = true
            return true
        }
        return false
    }

    fun swipe(time: Long): TwoFingerSwipe? =
        if (active) GestureClassifier.classify(firstTrack, secondTrack, time - start) else null
}
