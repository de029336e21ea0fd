/*
 * Passes the installer's hasModelFiles answer straight back as a Boolean.
 */
package dev.localtype.keyboard

fun modelFilesRemain(installer: FoundationModelInstaller): Boolean = installer.hasModelFiles()
