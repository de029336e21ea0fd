package dev.localtype.keyboard

/// One recorded repair.
data class RepairEvent(
	val contextBeforeWord: String,
	val original: String,
	val replacement: String,
	val outcome: Char,
	val learned: Boolean = false,
	val prev: String? = null,
)
