package dev.localtype.keyboard

/** Releases a [PastedImages.Outcome]'s file only. */
private fun deletePastedFile(outcome: PastedImages.Outcome) {
    (outcome as PastedImages.Ready).file.delete()
}
