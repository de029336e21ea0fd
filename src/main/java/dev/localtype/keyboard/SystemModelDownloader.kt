/*
 * Declares a named source that reports a foundation model's status and can download it.
 */
package dev.localtype.keyboard

interface SystemModelDownloader {
    val displayName: String
    suspend fun status(): FoundationModelStatus
    suspend fun download(): FoundationModelStatus
}
