/*
 * Returns File.delete's result for a Ready outcome; any other outcome type throws on the cast.
 */
package dev.localtype.keyboard

private fun deletePastedFileResult(outcome: PastedImages.Outcome): Boolean =
    (outcome as PastedImages.Ready).file.delete()
