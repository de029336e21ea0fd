/*
 * Returns the installer's partialDownloadBytes count as a Long, with no conversion.
 */
package dev.localtype.keyboard

fun partialBytes(installer: FoundationModelInstaller): Long = installer.partialDownloadBytes()
