package dev.localtype.keyboard

object EditorProfiles {
    // Editor profiles cleared for range edits; empty, so range edits are refused.
    private val qualified = emptySet<Profile>()

    /**
     * Needs API 34 or higher and a listed profile; with qualified empty, always false.
     */
    fun allowsRangeEdit(profile: Profile): Boolean =
        profile.api >= 34 && profile in qualified

    data class Profile(
        val packageName: String,
        val version: Long,
        val api: Int,
        val inputType: Int,
    )
}
