/*
 * Suspends until the downloader's status call finishes, then returns that FoundationModelStatus.
 */
package dev.localtype.keyboard

suspend fun state(downloader: SystemModelDownloader): FoundationModelStatus = downloader.status()
