package dev.localtype.modelkit

import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** Each test has its own application and files, so it gets its own host, not the last test's. */
internal fun resetModelHost() {
    ModelHost::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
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
