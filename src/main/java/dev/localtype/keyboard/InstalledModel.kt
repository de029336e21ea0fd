/*
 * Pairs a model name with its size in bytes, compared by value.
 */
package dev.localtype.keyboard

data class InstalledModel(val name: String, val sizeBytes: Long)
