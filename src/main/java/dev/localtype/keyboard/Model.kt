/*
 * Returns the installer's installedModel result, which is null whenever that call gives null.
 */
package dev.localtype.keyboard

fun model(installer: FoundationModelInstaller): InstalledModel? = installer.installedModel()
