package dev.localtype.modelkit

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import dev.localtype.keyboard.FoundationModelProviderFactory
import dev.localtype.keyboard.ModelInferenceService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Each test has its own application and files, so it gets its own host, not the last test's. */
internal fun resetModelHost() {
    ModelHost::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
}

/** The model process's service bound for [app]; the host and the keyboard's providers (kept once per process) start afresh with it. */
internal fun bindModelService(app: Application) {
    resetModelHost()
    listOf("composite", "aiCore", "gemma").forEach {
        FoundationModelProviderFactory::class.java.getDeclaredField(it).apply { isAccessible = true }.set(FoundationModelProviderFactory, null)
    }
    val binder = Robolectric.setupService(ModelInferenceService::class.java).onBind(Intent())
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, ModelInferenceService::class.java), binder)
}

/** Runs [block] off the main thread while the main looper (services, replies) keeps running. */
internal fun <T> onMainLooper(block: suspend () -> T): T {
    val result = CoroutineScope(Dispatchers.IO).async { block() }
    while (!result.isCompleted) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(2)
    }
    return runBlocking { result.await() }
}
