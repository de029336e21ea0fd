/*
 * Turns the text of a published release manifest into a ReleaseInfo, which callers then ask
 * whether it is newer than the installed build and whether this device can run it. The companion
 * also holds the fixed link constants the app opens. parse returns null when a required key is
 * missing or out of range, so callers handle null before using the comparison methods.
 */
package dev.localtype.keyboard

/**
 * A published release, parsed from latest.json. versionCode is what code
 * compares; versionName is only shown.
 *
 * abis: the native-ABI list the published APK carries. An empty list is
 * treated as "installable" rather than guessed against.
 */
data class ReleaseInfo(
    val versionCode: Int,
    val versionName: String,
    val abis: List<String> = emptyList(),
) {
    /** Strictly newer than the installed versionCode. Equal means current. */
    fun isNewerThan(installedVersionCode: Long): Boolean = versionCode > installedVersionCode

    /** Can this build run on [deviceAbis]? True if any listed ABI is supported; an empty abis list is trusted. */
    fun installable(deviceAbis: Array<String>): Boolean {
        if (abis.isEmpty()) return true
        // Any overlap is enough: abis [arm64-v8a, x86_64] on a device that lists only x86_64 still
        // returns true.
        return abis.any { it in deviceAbis }
    }

    companion object {
        const val PAGE_URL = "https://downloads.example/downloads/apps/localtype/"
        const val LATEST_URL = "https://downloads.example/downloads/apps/localtype/latest.json"
        const val CHANGELOG_URL = "https://downloads.example/downloads/apps/localtype/changelog.html"
        const val LAUNCHER_URL = "https://downloads.example/downloads/apps/locallauncher/"

        const val CHIME_URL = "https://author.example/chime/"

        // The catalog flavor's notes link: the releases list, not a
        // version-pinned release page.
        const val CATALOG_FLAVOR = "fdroid"
        const val CATALOG_RELEASES_URL = "https://github.com/example-user/localtype-android/releases"

        /** Release notes link for the given build flavor. */
        fun releaseNotesUrl(flavor: String): String =
            if (flavor == CATALOG_FLAVOR) CATALOG_RELEASES_URL else CHANGELOG_URL

        const val SITE_URL = "https://author.example/"
        const val BLUESKY_URL = "https://bsky.app/profile/example-user.bsky.social"
        const val SUPPORT_URL = "https://author.example/#contact"

        /**
         * parse rejects 0 and anything above 999999, so a versionCode of 1000000 yields null
         * rather than a release.
         */
        val VERSION_CODES = 1..999_999

        /**
         * Each pattern uses only its first match in the text. The digits-only group means a quoted
         * or negative versionCode never matches.
         */
        private val CODE = Regex("\"versionCode\"\\s*:\\s*(\\d+)")
        /**
         * The name must be quoted and be 1 to 40 characters from this set, so a name containing
         * spaces fails and parse returns null.
         */
        private val NAME = Regex("\"versionName\"\\s*:\\s*\"([0-9A-Za-z.+_-]{1,40})\"")
        /**
         * The group stops at the first closing bracket and spans at most 200 characters. With no
         * match, abis stays empty and so counts as installable.
         */
        private val ABIS = Regex("\"abis\"\\s*:\\s*\\[([^\\]]{0,200})]")
        private val ABI = Regex("\"([A-Za-z0-9_-]{1,24})\"")

        /**
         * Parse latest.json. This reads exactly the expected keys with
         * bounded patterns — never a general JSON parser, because the input
         * is a network file and noise in it must not become state.
         * Null means "treat it as no news".
         */
        fun parse(json: String): ReleaseInfo? {
            // toIntOrNull returns null for digit runs too large for Int, such as 99999999999, and
            // parse then returns null.
            val versionCode = CODE.find(json)?.groupValues?.get(1)?.toIntOrNull()
                ?.takeIf { it in VERSION_CODES } ?: return null
            val versionName = NAME.find(json)?.groupValues?.get(1) ?: return null
            // A missing abis key, or entries that fail ABI, shrink the list instead of failing
            // parse.
            val abis = ABIS.find(json)?.groupValues?.get(1)
                ?.let { list -> ABI.findAll(list).map { it.groupValues[1] }.toList() }
                ?: emptyList()
            return ReleaseInfo(versionCode, versionName, abis)
        }
    }
}
