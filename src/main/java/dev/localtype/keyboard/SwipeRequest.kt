package dev.localtype.keyboard

/** A swipe decode tied to the serial and snapshot it was started with. */
data class SwipeRequest(
    val serial: Long,
    val snapshot: VerifiedWordTransaction.Snapshot,
) {
    /**
     * A null current snapshot never matches, and neither does a changed serial.
     */
    fun matches(
        currentSerial: Long,
        enabled: Boolean,
        current: VerifiedWordTransaction.Snapshot?,
    ): Boolean =
        enabled && serial == currentSerial && snapshot == current
}
