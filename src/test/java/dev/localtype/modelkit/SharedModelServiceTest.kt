/*
 * Binds SharedModelService in Robolectric with sharing enabled and a model file in place, then
 * talks to it over Messenger as two callers. The uid mapped to an unlisted package gets a refusal.
 * The uid mapped to the keyboard's package polls status with a load request until the model is
 * READY. It then asks for 200 tokens from a 100-word prompt, and the reply must be cut to
 * OTHER_MAX_TOKENS words.
 */
package dev.localtype.modelkit

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder

@RunWith(RobolectricTestRunner::class)
class SharedModelServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun refusesACallerNotInTheListsAndCapsAnOtherCallersTokens() {
        // The host is kept once per process, so it is reset here to start from this test's
        // application and files.
        resetModelHost()
        ModelSharing.setEnabled(app, true)
        // Any non-empty file at the imported path is enough for the engine to load.
        GemmaModelFiles(app).imported.apply { parentFile!!.mkdirs(); writeText("weights") }
        val service = Messenger(Robolectric.setupService(SharedModelService::class.java).onBind(Intent()))
        shadowOf(app.packageManager).setPackagesForUid(STRANGER, "com.example.stranger")
        shadowOf(app.packageManager).setPackagesForUid(LISTED, "dev.localtype.keyboard")

        ShadowBinder.setCallingUid(STRANGER)
        assertTrue(ask(service, ModelProtocol.MSG_STATUS, Bundle()).getBoolean(ModelProtocol.KEY_REFUSED))

        ShadowBinder.setCallingUid(LISTED)
        val load = Bundle().apply { putBoolean(ModelProtocol.KEY_LOAD, true) }
        // Each status request asks for a load, and the loop repeats until the reply says READY.
        while (ask(service, ModelProtocol.MSG_STATUS, load).getString(ModelProtocol.KEY_STATUS) != "READY") Thread.sleep(10)
        val prompt = (1..100).joinToString(" ") { "word$it" }
        val reply = ask(service, ModelProtocol.MSG_GENERATE, Bundle().apply {
            putString(ModelProtocol.KEY_TEXT, prompt)
            putInt(ModelProtocol.KEY_MAX_TOKENS, 200)
        })
        // The conversation answers one word per token, so the reply's word count is the token cap
        // the service applied.
        assertEquals(ModelSharing.OTHER_MAX_TOKENS, reply.getString(ModelProtocol.KEY_RESULT)!!.split(" ").size)
    }

    /** Sends one request and runs the main looper until its reply arrives. */
    private fun ask(service: Messenger, what: Int, data: Bundle): Bundle {
        var reply: Bundle? = null
        service.send(Message.obtain(null, what, 7, 0).apply {
            this.data = data
            // The reply handler runs on the main looper, which the loop below keeps running until
            // the reply is stored.
            replyTo = Messenger(Handler(Looper.getMainLooper()) { reply = it.data; true })
        })
        while (reply == null) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(2)
        }
        return reply!!
    }

    private companion object {
        /**
         * Two distinct uids, each mapped to one package in the test.
         */
        const val STRANGER = 20_001
        const val LISTED = 20_002
    }
}
