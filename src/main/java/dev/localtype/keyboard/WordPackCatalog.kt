package dev.localtype.keyboard

/**
 * The packs that ship inside the app as assets, listed in one place.
 */
object WordPackCatalog {
    class Bundled(
        val id: String,
        val language: String,
        /** Asset file name in the APK. */
        val asset: String,
        val title: Int,
        val summary: Int,
        val body: Int,
    )

    val BUNDLED = listOf(
        Bundled(
            id = "medical",
            language = "en",
            asset = "pack_medical_en.txt",
            title = R.string.pack_medical_title,
            summary = R.string.pack_medical_summary,
            body = R.string.pack_medical_body,
        ),
        Bundled(
            id = "politics",
            language = "en",
            asset = "pack_politics_en.txt",
            title = R.string.pack_politics_title,
            summary = R.string.pack_politics_summary,
            body = R.string.pack_politics_body,
        ),
    )

    fun bundled(id: String): Bundled? = BUNDLED.firstOrNull { it.id == id }
}
