/*
 * Models each kind of parsed prediction-log line as one immutable subtype of a sealed class, so
 * code that reads a log can branch with an exhaustive when over fifteen cases. Each subtype
 * returns a fixed tag, and all fifteen tags differ, from one-letter forms like "U" up to "SNAP".
 * Apart from Snapshot, no subtype holds logic. Snapshot derives two flags from its reason string,
 * using constants from PredictionLogCodec.
 */
package dev.localtype.keyboard

/**
 * Parsed log record. Pure data; each subtype carries its short record tag.
 */
sealed class LogRecord {
    /**
     * Subtypes implement this as a getter in the class body rather than as a constructor
     * parameter. That keeps the tag out of the data-class equals, hashCode, toString and copy, so
     * two records with equal fields compare equal.
     */
    abstract val tag: String

    data class Unigram(val word: String, val count: Int) : LogRecord() {
        override val tag get() = "U"
    }

    data class Bigram(val prev: String, val next: String, val count: Int) : LogRecord() {
        override val tag get() = "B"
    }

    /**
     * Giving neuralSha256 a default lets a Field be built without it. Because it is still a
     * constructor property, two records that differ only in this hash are unequal.
     */
    data class Field(
        val seq: Int,
        val restart: Boolean,
        val autocorrect: Boolean,
        val profanity: Boolean,
        val model: Int,
        val emoji: Boolean,
        // sha256 of the neural model; null when not recorded.
        val neuralSha256: String? = null,
    ) : LogRecord() {
        override val tag get() = "F"
    }

    data class Offer(
        val wid: Int,
        val p: Int,
        val prefix: String,
        val mode: Char,
        val branch: Char,
        val shown: Boolean,
        val ranked: List<Pair<String, Int>>,
        val slots: List<String>,
        val src3: String,
        val model: Int,
        val dict: Int,
        val us: Int,
        val rus: Int,
    ) : LogRecord() {
        override val tag get() = "O"
    }

    data class Word(
        val wid: Int,
        val fieldSeq: Int,
        val sentence: String,
        val cut: Boolean,
        val ss: Boolean,
        val prev: String,
        val revisit: Boolean,
    ) : LogRecord() {
        override val tag get() = "W"
    }

    data class Typed(
        val wid: Int,
        val typed: String,
        val committed: String,
        val sep: Char,
        val corrected: Boolean,
        val learned: Boolean,
        val ps: Boolean,
    ) : LogRecord() {
        override val tag get() = "Y"
    }

    data class Tap(
        val wid: Int,
        val p: Int,
        val idx: Int,
        val word: String,
        val src: Char,
        val ps: Boolean,
    ) : LogRecord() {
        override val tag get() = "T"
    }

    data class Repair(
        val wid: Int,
        val original: String,
        val replacement: String,
        val outcome: Char,
        val learned: Boolean,
        val prev: String,
    ) : LogRecord() {
        override val tag get() = "FIX"
    }

    data class Dropped(val blocks: Int) : LogRecord() { override val tag get() = "DROP" }

    data class Mutation(val fieldSeq: Int, val word: String, val prev: String) : LogRecord() {
        override val tag get() = "X"
    }

    data class Abandon(val wid: Int, val why: Char) : LogRecord() {
        override val tag get() = "A"
    }

    data class FieldEnd(
        val seq: Int,
        val dup: Int,
        val stale: Int,
        val single: Int,
        val unverifiedShort: Int,
        val unverifiedForeign: Int,
        val unknown: Int,
        val revisit: Int,
        val x: Int,
    ) : LogRecord() {
        override val tag get() = "EF"
    }

    data class Snapshot(val reason: String, val rows: Int) : LogRecord() {
        override val tag get() = "SNAP"
        /**
         * Both flags are recomputed from reason on every read and are not part of equality.
         * partial checks only the ending, so any reason plus the suffix counts, while same needs
         * an exact match with SNAP_SAME.
         */
        val partial: Boolean get() = reason.endsWith(PredictionLogCodec.SNAP_PARTIAL_SUFFIX)
        val same: Boolean get() = reason == PredictionLogCodec.SNAP_SAME
    }

    data class Revisit(val wid: Int) : LogRecord() {
        override val tag get() = "R"
    }

    /**
     * As a data object this is a single field-free instance, and its toString prints
     * "SnapshotEnd".
     */
    data object SnapshotEnd : LogRecord() {
        override val tag get() = "END"
    }
}
