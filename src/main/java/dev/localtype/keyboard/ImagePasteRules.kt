/*
 * Decides whether a clipboard image can be pasted into the current editor using MIME type strings
 * alone. The offer method checks for images first, then the privacy flags, then asks commitType
 * whether the editor accepts one of the images. Matching ignores case, and "*" on either side
 * matches any value in its half.
 */
package dev.localtype.keyboard

/** Pure type logic for image paste; platform work stays in the host. */
object ImagePasteRules {
    /** The image MIME types in a clip, in its description's order. */
    fun imageTypes(clipTypes: List<String>): List<String> =
        clipTypes.filter { it.lowercase().startsWith("image/") }

    /** Whether one stored type token matches one actual type. */
    fun matches(pattern: String, type: String): Boolean {
        val (ptopic, psub) = split(pattern) ?: return false
        val (topic, sub) = split(type) ?: return false
        val topicOk = ptopic == "*" || topic == "*" || ptopic == topic
        val subOk = psub == "*" || sub == "*" || psub == sub
        return topicOk && subOk
    }

    private fun split(type: String): Pair<String, String>? {
        val parts = type.trim().lowercase().split('/')
        // A token like "a/b/c" splits into three parts and "/png" has an empty topic, so both are
        // rejected.
        if (parts.size != 2 || parts[0].isEmpty() || parts[1].isEmpty()) return null
        return parts[0] to parts[1]
    }

    /** Whether the editor accepts a type; no editor types accept nothing. */
    fun accepts(editorTypes: Array<String>?, type: String): Boolean =
        (editorTypes ?: emptyArray()).any { matches(it, type) }

    /** The first image the clip offers and the editor accepts. */
    fun commitType(clipTypes: List<String>, editorTypes: Array<String>?): String? =
        imageTypes(clipTypes).firstOrNull { accepts(editorTypes, it) }

    /** The full decision, with the chip's refusal reason. */
    enum class Offer { NOT_IMAGE, PRIVATE, NOT_TAKEN, OFFER }

    /**
     * Whether to show the chip for this clip. Precedence matters: a
     * guarded image must read as guarded, not as a format mismatch, so
     * the field and marker checks run before the editor is asked.
     */
    fun offer(
        clipTypes: List<String>,
        editorTypes: Array<String>?,
        privateField: Boolean,
        flagged: Boolean,
        copiedInPrivateField: Boolean,
    ): Offer {
        if (imageTypes(clipTypes).isEmpty()) return Offer.NOT_IMAGE
        if (privateField || flagged || copiedInPrivateField) return Offer.PRIVATE
        if (commitType(clipTypes, editorTypes) == null) return Offer.NOT_TAKEN
        return Offer.OFFER
    }
}
