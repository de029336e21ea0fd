package dev.localtype.keyboard

/**
 * Whether the downloaded model fits this phone, computed from the model size and
 * the phone's total RAM.
 */
object GemmaFit {

    /** The largest share of total RAM the model may take. */
    const val MAX_FRACTION_OF_RAM = 0.35

    /** Share of its sold RAM a phone is assumed to report. */
    private const val REPORTED_SHARE = 0.90

    /**
     * One GiB, 2^30 bytes.
     */
    private const val GIB = 1_073_741_824.0

    /** RAM sizes phones are sold with, in gigabytes. */
    private val SOLD_AS = intArrayOf(1, 2, 3, 4, 6, 8, 12, 16, 24, 32)

    /**
     * The smallest sold RAM size, in gigabytes, a phone needs for [modelBytes].
     */
    fun neededGb(modelBytes: Long): Int =
        SOLD_AS.firstOrNull { it * GIB * REPORTED_SHARE * MAX_FRACTION_OF_RAM >= modelBytes } ?: SOLD_AS.last()

    /**
     * Whether [modelBytes] stays within [MAX_FRACTION_OF_RAM] of [totalRamBytes];
     * never on a low-RAM device.
     */
    fun fits(modelBytes: Long, totalRamBytes: Long, lowRamDevice: Boolean): Boolean =
        !lowRamDevice && modelBytes <= totalRamBytes * MAX_FRACTION_OF_RAM

    /** The needed and the actual phone size, in gigabytes. */
    data class Sizes(val neededGb: Int, val phoneGb: Int)

    /** What the phone was sold as, in gigabytes. */
    fun phoneGb(totalRamBytes: Long): Int =
        SOLD_AS.firstOrNull { it * GIB >= totalRamBytes } ?: SOLD_AS.last()

    /**
     * neededGb allows 35% of 90% of the sold size. A 2 GiB model needs 8: 6 GB gives 1.89 GiB, 8
     * GB gives 2.52. Beyond 32, both sizes cap at 32.
     */
    fun tooSmall(modelBytes: Long, totalRamBytes: Long): Sizes =
        Sizes(neededGb(modelBytes), phoneGb(totalRamBytes))
}
