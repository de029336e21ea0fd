package dev.localtype.keyboard

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.SystemClock
import android.util.Log
import dev.localtype.modelkit.GemmaEngine
import dev.localtype.modelkit.ModelHost
import dev.localtype.modelkit.ModelWorkQueue

/**
 * On-device model service reached through a Messenger whose handler runs on the
 * main looper; model work is handed to [ModelHost].
 *
 * Protocol overview:
 *
 *  - [MSG_STATUS]: reply with [KEY_STATUS] = name of the current host status.
 *  - [MSG_RELOAD] (no reply): asks the host to reload its model.
 *  - [MSG_PREDICT]: replies with [KEY_WORDS]. Accepts [KEY_TEXT] and optional
 *    [KEY_LIMIT] and [KEY_AVOID].
 *  - [MSG_PROOFREAD]: correct [KEY_TEXT] on-device and reply with the whole
 *    text in [KEY_RESULT].
 *  - [MSG_GENERATE]: generate a chat reply to [KEY_TEXT] and reply with
 *    [KEY_RESULT].
 */
internal class ModelInferenceService : Service() {
    private lateinit var host: ModelHost

    override fun onCreate() {
        super.onCreate()
        host = ModelHost.acquire(this)
    }

    private val messenger by lazy {
        Messenger(Handler(Looper.getMainLooper()) { msg -> handle(msg) })
    }

    override fun onBind(intent: Intent): IBinder = messenger.binder

    override fun onDestroy() {
        ModelHost.release(host)
        super.onDestroy()
    }

    /** Runs on the main looper. */
    private fun handle(msg: Message): Boolean {
        // The reload is a command, not a request, so it needs no reply-to.
        if (msg.what == MSG_RELOAD) {
            host.reload()
            return true
        }
        val replyTo = msg.replyTo ?: return true
        val correlation = msg.arg1
        when (msg.what) {
            MSG_STATUS -> ModelHost.reply(
                replyTo,
                MSG_STATUS,
                correlation,
                Bundle().apply { putString(KEY_STATUS, host.status(load = true).name) },
            )

            MSG_PREDICT -> {
                val text = msg.data.getString(KEY_TEXT).orEmpty()
                val limit = msg.data.getInt(KEY_LIMIT, 3)
                val avoid = msg.data.getStringArrayList(KEY_AVOID).orEmpty()
                host.answer(
                    ModelWorkQueue.Lane.KEYBOARD,
                    LOAD_TIMEOUT_MS / 8,
                    replyTo,
                    MSG_PREDICT,
                    correlation,
                ) { engine ->
                    val started = SystemClock.elapsedRealtime()
                    val words = KeyboardGemma.readPrediction(
                        engine.run(KeyboardGemma.predict(text, limit, avoid)),
                        limit,
                        avoid,
                    )
                    Log.i(TAG, "Generated ${words.size} words in ${SystemClock.elapsedRealtime() - started}")
                    Bundle().apply { putStringArrayList(KEY_WORDS, ArrayList(words)) }
                }
            }

            MSG_PROOFREAD -> {
                val text = msg.data.getString(KEY_TEXT).orEmpty()
                host.answer(
                    ModelWorkQueue.Lane.KEYBOARD,
                    LOAD_TIMEOUT_MS / 4,
                    replyTo,
                    MSG_PROOFREAD,
                    correlation,
                ) { engine ->
                    val started = SystemClock.elapsedRealtime()
                    val corrected = KeyboardGemma.readProofread(text, engine.run(KeyboardGemma.proofread(text)))
                    Log.i(TAG, "Proofread ${text.length} chars in ${SystemClock.elapsedRealtime() - started}")
                    Bundle().apply { putString(KEY_RESULT, corrected) }
                }
            }

            MSG_GENERATE -> {
                val text = msg.data.getString(KEY_TEXT).orEmpty()
                host.answer(
                    ModelWorkQueue.Lane.CHAT,
                    LOAD_TIMEOUT_MS / 2,
                    replyTo,
                    MSG_GENERATE,
                    correlation,
                ) { engine ->
                    Bundle().apply {
                        putString(KEY_RESULT, engine.run(KeyboardGemma.chat(text)))
                    }
                }
            }
        }
        return true
    }

    private fun GemmaEngine.run(ask: KeyboardGemma.Ask): String? =
        generate(ask.prompt, ask.sampling, ask.maxTokens)

    companion object {
        const val MSG_STATUS = 1
        const val MSG_PREDICT = 2
        const val MSG_RELOAD = 3
        const val MSG_PROOFREAD = 4
        const val MSG_GENERATE = 5
        const val LOAD_TIMEOUT_MS = 120_000L
        const val KEY_TEXT = "text"
        const val KEY_LIMIT = "limit"
        const val KEY_AVOID = "avoid"
        const val KEY_WORDS = "words"
        const val KEY_RESULT = "result"
        const val KEY_STATUS = "status"
        const val KEY_BUSY = "busy"
        private const val TAG = "LocalTypeModel"
    }
}
