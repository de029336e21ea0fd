/*
 * Removes the given word pack from packStore, keyed by its id.
 */
package dev.localtype.keyboard

internal suspend fun SettingsActivity.removePackEntry(pack: WordPack) {
    packStore.remove(pack.id)
}
