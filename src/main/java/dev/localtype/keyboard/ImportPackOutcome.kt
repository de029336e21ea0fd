package dev.localtype.keyboard

import android.net.Uri

/** Read, parse and save an imported word pack. */
@Suppress("BlockingMethodInNonBlockingContext")
internal suspend fun SettingsActivity.importPackOutcome(
    fileName: String,
    language: LanguageProfile,
    today: Long,
    uri: Uri,
): Pair<WordListFile.Read, Pair<WordPack.Import, WordPack?>?> {
    // A thrown exception or a null stream both become Unreadable.
    val read = runCatching {
        contentResolver.openInputStream(uri)?.use { WordListFile.read(it) }
    }.getOrNull() ?: WordListFile.Read.Unreadable

    if (read !is WordListFile.Read.Text) return read to null

    // Lenient parse: no required format.
    val parsed = WordPack.lenient(
        read.text,
        fileName.ifEmpty { "pack" },
        language.code,
        fileName.ifEmpty { getString(R.string.word_packs_imported_name) },
        today,
    )
    // Keep up to 20 `# ` comment lines as notes, skipping key=value headers
    // and the format header line.
    val notes = read.text.lineSequence()
        .filter {
            // '=' counts only within the first 24 characters; each note keeps at most 200.
            it.startsWith("# ") &&
                !it.take(24).contains('=') &&
                it != "# LocalType word pack v1"
        }
        .map { it.removePrefix("# ").take(200) }
        .take(20)
        .toList()
    // Saved only when parsing yields a pack; the dated import note comes last.
    val stored = parsed.pack?.let { packStore.save(it, notes + "imported ${WordPack.isoDate(today)}") }
    return read to (parsed to stored)
}
