/*
 * Suspends on the installer's sharedFromPeer call and returns its Boolean unchanged.
 */
package dev.localtype.keyboard

suspend fun borrowed(installer: FoundationModelInstaller): Boolean = installer.sharedFromPeer()
