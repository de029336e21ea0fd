/*
 * Deletes a Ready outcome's file and returns whether it was removed; any other outcome makes the
 * cast throw.
 */
package dev.localtype.keyboard

internal fun deletePastedFileStatus(outcome: PastedImages.Outcome): Boolean =
    (outcome as PastedImages.Ready).file.delete()
