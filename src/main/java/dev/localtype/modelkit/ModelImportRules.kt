package dev.localtype.modelkit

import java.util.Locale

/** Whether a model file may be imported or downloaded onto this phone. */
object ModelImportRules {
    /** Anything smaller can't be a language model. */
    const val MIN_BYTES = 16L shl 20

    sealed interface Verdict {
        data object Accepted : Verdict
        data class Rejected(val reason: String) : Verdict
    }

    /**
     * A null [bytes] (the source didn't say) passes the size rules; a [ramBytes] of 0 means the
     * memory size is unknown. [name] only names the file in the reason.
     */
    fun check(name: String?, bytes: Long?, freeBytes: Long, ramBytes: Long, lowRamDevice: Boolean): Verdict {
        val file = name ?: "That file"
        return when {
            bytes != null && bytes < MIN_BYTES -> Verdict.Rejected("$file is too small to be a language model.")
            lowRamDevice -> Verdict.Rejected("This phone has too little memory to run a language model.")
            bytes != null && ramBytes > 0L && bytes > ramBytes ->
                Verdict.Rejected("$file (${formatBytes(bytes)}) is larger than this phone's memory (${formatBytes(ramBytes)}).")
            bytes != null && bytes > freeBytes ->
                Verdict.Rejected("Not enough free space: $file needs ${formatBytes(bytes)}, ${formatBytes(freeBytes)} is free.")
            else -> Verdict.Accepted
        }
    }

    /** 1,000-based units, as Android shows sizes: "812 KB", "2.6 GB". */
    fun formatBytes(bytes: Long): String {
        val units = listOf("B", "KB", "MB", "GB", "TB")
        var value = bytes.toDouble()
        var unit = 0
        while (value >= 1000 && unit < units.lastIndex) {
            value /= 1000
            unit++
        }
        return if (unit == 0 || value >= 100) "${value.toLong()} ${units[unit]}"
        else String.format(Locale.getDefault(), "%.1f %s", value, units[unit])
    }
}
