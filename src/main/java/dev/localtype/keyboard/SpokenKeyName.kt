package dev.localtype.keyboard

/** Resolves a string resource id to its localized text through the service's getString. */
private fun LocalTypeInputMethodService.spokenKeyNameResolver(): (Int) -> String = ::getString
