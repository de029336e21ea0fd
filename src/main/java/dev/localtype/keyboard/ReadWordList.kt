package dev.localtype.keyboard

import android.net.Uri

/**
 * Read an imported word list, or `Unreadable` if it can't be opened or read.
 */
internal suspend fun SettingsActivity.readWordList(uri: Uri): WordListFile.Read =
    runCatching {
        // A null stream or any thrown exception yields Unreadable.
        contentResolver.openInputStream(uri)?.use { WordListFile.read(it) }
    }.getOrNull() ?: WordListFile.Read.Unreadable
