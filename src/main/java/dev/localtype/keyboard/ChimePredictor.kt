package dev.localtype.keyboard

import java.nio.charset.CharacterCodingException

/**
 * Next-word prediction from the text before the cursor; WORDS is the default number of suggestions.
 */
class ChimePredictor @Throws(CharacterCodingException::class) constructor(blob: ByteArray) {
    private val model = CifgModel.load(blob)
    /**
     * All predict and reset calls go to this one session.
     */
    private val session = model.newSession()

    fun predict(beforeCursor: String, limit: Int = WORDS): List<String> =
        session.predict(NeuralContext.sentence(beforeCursor), limit).map { it.word }

    fun reset() {
        session.reset()
    }

    companion object {
        const val FILE_NAME = "cifg_int8.bin"
        const val SHA256 = "55795f14a9cb11ee419e8b33bec749199811fc6fbefa1efbb89bdd6e22c39b53"
        const val WORDS = 12

        /** Builds a predictor only if the blob's SHA-256 matches [SHA256]. */
        @Throws(CharacterCodingException::class)
        fun verified(blob: ByteArray): ChimePredictor {
            // Masking turns signed bytes into 0..255, so -1 becomes "ff", padded to two lowercase
            // digits to match SHA256; a mismatch throws before the model loads.
            require(sha256(blob).joinToString("") { (it.toInt() and 0xFF).toString(16).padStart(2, '0') } == SHA256) {
                "Chime asset SHA-256 mismatch"
            }
            return ChimePredictor(blob)
        }
    }
}
