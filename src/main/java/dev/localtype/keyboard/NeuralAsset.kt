package dev.localtype.keyboard

import java.io.InputStream
import java.security.MessageDigest

/**
 * The bundled neural model file. [load] refuses any bytes whose SHA-256
 * differs from [SHA256].
 */
object NeuralAsset {
    const val FILE_NAME = "cifg_int8.bin"
    const val SHA256 = "55795f14a9cb11ee419e8b33bec749199811fc6fbefa1efbb89bdd6e22c39b53"

    fun load(input: InputStream): CifgModel {
        val bytes = input.readBytes()
        val hex = MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
        // The hash is checked before parsing, so mismatched bytes never reach CifgModel.
        require(hex == SHA256) { "neural asset SHA-256 mismatch" }
        return CifgModel.load(bytes)
    }
}
