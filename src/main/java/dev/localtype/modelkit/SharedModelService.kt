package dev.localtype.modelkit

import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.Process

/**
 * Shares this app's model with other apps over [ModelProtocol], under [ModelSharing]'s rules:
 * sharing must be offered and opted into, callers are tiered by the `modelkit_callers` and
 * `modelkit_priority_callers` lists, and tokens, prompts and waits are bounded per tier. The work
 * runs on the same [ModelHost] as the app's own model service.
 *
 *  - [ModelProtocol.MSG_STATUS]: replies [ModelProtocol.KEY_STATUS]; a call loads the model only
 *    as [ModelSharing.statusLoads] allows ([ModelProtocol.KEY_PEEK], [ModelProtocol.KEY_LOAD]).
 *  - [ModelProtocol.MSG_GENERATE]: replies [ModelProtocol.KEY_RESULT] for [ModelProtocol.KEY_TEXT],
 *    or [ModelProtocol.KEY_BUSY] when the model isn't ready or the wait ran out.
 *
 * A refused caller or request gets [ModelProtocol.KEY_REFUSED].
 */
class SharedModelService : Service() {
    private lateinit var host: ModelHost

    private val messenger by lazy { Messenger(Handler(Looper.getMainLooper()) { handle(it) }) }

    override fun onCreate() {
        super.onCreate()
        host = ModelHost.acquire(this)
    }

    override fun onBind(intent: Intent): IBinder = messenger.binder

    override fun onDestroy() {
        ModelHost.release(host)
        super.onDestroy()
    }

    private fun caller(uid: Int): ModelSharing.Caller = ModelSharing.caller(
        sdk = Build.VERSION.SDK_INT,
        self = uid == Process.myUid(),
        callerPackages = packageManager.getPackagesForUid(uid)?.toList().orEmpty(),
        allowed = resources.getStringArray(R.array.modelkit_callers).toList(),
        priority = resources.getStringArray(R.array.modelkit_priority_callers).toList(),
        enabled = ModelSharing.enabled(this),
    )

    private fun handle(msg: Message): Boolean {
        val replyTo = msg.replyTo ?: return true
        val data = msg.data
        val caller = caller(msg.sendingUid)
        val refused = Bundle().apply { putBoolean(ModelProtocol.KEY_REFUSED, true) }
        if (caller == ModelSharing.Caller.REFUSED) {
            ModelHost.reply(replyTo, msg.what, msg.arg1, refused)
            return true
        }
        when (msg.what) {
            ModelProtocol.MSG_STATUS -> {
                val load = ModelSharing.statusLoads(caller, data.getBoolean(ModelProtocol.KEY_PEEK), data.getBoolean(ModelProtocol.KEY_LOAD))
                ModelHost.reply(replyTo, msg.what, msg.arg1, Bundle().apply {
                    putString(ModelProtocol.KEY_STATUS, host.status(load).name)
                })
            }

            ModelProtocol.MSG_GENERATE -> {
                val prompt = data.getString(ModelProtocol.KEY_TEXT)
                if (prompt == null || !ModelSharing.promptFits(prompt)) {
                    ModelHost.reply(replyTo, msg.what, msg.arg1, refused)
                    return true
                }
                val sampling = ModelSharing.sampling(
                    data.getInt(ModelProtocol.KEY_TOP_K),
                    data.getDouble(ModelProtocol.KEY_TOP_P),
                    data.getDouble(ModelProtocol.KEY_TEMPERATURE),
                    data.getInt(ModelProtocol.KEY_SEED),
                )
                val maxTokens = ModelSharing.maxTokens(caller, data.getInt(ModelProtocol.KEY_MAX_TOKENS))
                host.answer(
                    if (caller == ModelSharing.Caller.OTHER) ModelWorkQueue.Lane.OUTSIDE else ModelWorkQueue.Lane.CHAT,
                    ModelSharing.waitMs(data.getLong(ModelProtocol.KEY_WAIT_MS)),
                    replyTo,
                    msg.what,
                    msg.arg1,
                    onlyIfReady = true,
                ) { engine ->
                    Bundle().apply { putString(ModelProtocol.KEY_RESULT, engine.generate(prompt, sampling, maxTokens)) }
                }
            }

            else -> ModelHost.reply(replyTo, msg.what, msg.arg1, refused)
        }
        return true
    }
}
