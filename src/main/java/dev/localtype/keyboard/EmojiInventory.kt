/*
 * Parses a tab-separated emoji asset into groups and emoji. Emoji are looked up by a key that
 * strips skin-tone modifiers and U+FE0F, so a toned or variant form finds its base entry. Tone
 * helpers map modifier code points to tones 1 to 5, and each emoji can return its variant for a
 * chosen tone.
 */
package dev.localtype.keyboard

class EmojiInventory private constructor(
    val groups: List<String>,
    val emoji: List<Emoji>,
) {
    /**
     * When two entries share a key, associateBy keeps the later one.
     */
    private val byKey = emoji.associateBy { key(it.value) }
    val size: Int get() = emoji.size

    /** Looks up an emoji while ignoring skin-tone modifiers and U+FE0F. */
    fun find(text: String): Emoji? = byKey[key(text)]

    data class Emoji(
        val value: String,
        val name: String,
        val keywords: List<String>,
        val tones: List<String>,
        val group: Int,
    ) {
        /**
         * Tones 1 to 5 pick the matching variant; 0, an out-of-range tone or an emoji without
         * tones falls back to the base value.
         */
        fun variant(tone: Int): String = tones.getOrNull(tone - 1) ?: value
    }

    companion object {
        const val TONE_COUNT = 5
        val EMPTY = EmojiInventory(emptyList(), emptyList())

        /**
         * Each data line holds a group index, value, name, comma-separated keywords and
         * comma-separated tones. A group index counts only against a groups line read earlier, so
         * entries before that line are skipped.
         */
        fun parse(lines: Sequence<String>, hasGlyph: (String) -> Boolean = { true }): EmojiInventory {
            var groups = emptyList<String>()
            val emoji = mutableListOf<Emoji>()
            for (line in lines) {
                if (line.startsWith(GROUPS_LINE)) {
                    groups = line.substring(GROUPS_LINE.length).split(',')
                    continue
                }
                if (line.isBlank() || line.startsWith("#")) continue
                val fields = line.split('\t')
                if (fields.size < 5) continue
                val group = fields[0].toIntOrNull()?.takeIf { it in groups.indices } ?: continue
                val value = fields[1]
                if (value.isEmpty() || !hasGlyph(value)) continue
                val keywords = fields[3].split(',').filter { it.isNotEmpty() }
                val tones = fields[4].split(',').filter { it.isNotEmpty() }
                emoji += Emoji(
                    value = value,
                    name = fields[2],
                    keywords = keywords,
                    tones = if (tones.size == TONE_COUNT && tones.all(hasGlyph)) tones else emptyList(),
                    group = group,
                )
            }
            return EmojiInventory(groups, emoji)
        }

        fun key(text: String): String = buildString(text.length) {
            var index = 0
            while (index < text.length) {
                val code = Character.codePointAt(text, index)
                if (code != VARIATION_SELECTOR && toneIndex(code) == 0) appendCodePoint(code)
                index += Character.charCount(code)
            }
        }

        fun toneOf(text: String): Int {
            var index = 0
            while (index < text.length) {
                val tone = toneIndex(Character.codePointAt(text, index))
                if (tone > 0) return tone
                index += Character.charCount(Character.codePointAt(text, index))
            }
            return 0
        }

        /**
         * 0x1F3FB yields 1 and 0x1F3FF yields 5.
         */
        private fun toneIndex(codePoint: Int): Int = if (codePoint in FIRST_TONE until FIRST_TONE + TONE_COUNT) {
            codePoint - 0x1F3FA
        } else {
            0
        }
        private const val GROUPS_LINE = "#groups\t"
        private const val VARIATION_SELECTOR = 0xFE0F
        private const val FIRST_TONE = 0x1F3FB
    }
}
