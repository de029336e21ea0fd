/*
 * Runs PastedImages.clean on files written to app storage and checks that a photo's hidden segment
 * is removed, the result is served under the app's own authority, and non-photos or a declined
 * check yield no Ready result.
 */
package dev.localtype.keyboard

import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PastedImagesTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Takes Ints so byte values above 0x7F can be written without negative literals.
     */
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    private fun source(content: ByteArray): Uri =
        Uri.fromFile(File(context.filesDir, "picked").apply { writeBytes(content) })

    @Test
    fun aPastedPhotoIsSharedWithoutItsHiddenDetails() {
        val picture = bytes(0xFF, 0xDA, 0, 2, 0x12, 0x34, 0xFF, 0xD9)
        val photo = bytes(0xFF, 0xD8, 0xFF, 0xFE, 0, 8) + "secret".toByteArray() + picture
        val ready = PastedImages.clean(context, source(photo)) as PastedImages.Ready
        assertEquals("image/jpeg", ready.mime)
        assertEquals(1, ready.removed)
        // Everything between the first two bytes and picture, including "secret", is dropped and
        // counted as one removal.
        assertEquals((bytes(0xFF, 0xD8) + picture).toList(), ready.file.readBytes().toList())
        assertEquals(PastedImages.authority(context), ready.uri.authority)
        assertEquals(PastedImages.NotCleaned, PastedImages.clean(context, source("not a photo".toByteArray())))
        // The trailing lambda returns false, and the same photo then yields no Ready result.
        assertFalse(PastedImages.clean(context, source(photo)) { false } is PastedImages.Ready)
    }
}
