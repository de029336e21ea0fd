/*
 * Suspends on the installer's peerHasCopyToo call and returns its Boolean unchanged.
 */
package dev.localtype.keyboard

suspend fun twoCopies(installer: FoundationModelInstaller): Boolean = installer.peerHasCopyToo()
