package dev.localtype.modelkit

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Messenger
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ModelHostTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun aLoadDroppedByTheLastReleaseIsQueuedAgainForTheNextUser() {
        resetModelHost()
        GemmaModelFiles(app).imported.apply { parentFile!!.mkdirs(); writeText("weights") }
        val host = ModelHost.acquire(app)
        // The worker is held, so the load is still queued when the last user leaves.
        val held = CountDownLatch(1)
        host.answer(ModelWorkQueue.Lane.CONTROL, 60_000, Messenger(Handler(Looper.getMainLooper())), 0, 0) { held.await(); Bundle() }
        assertEquals(GemmaStatus.INITIALIZING, host.status(load = true))
        ModelHost.release(host)
        held.countDown()

        // The next user polls as a client does, asking for a load each time.
        val again = ModelHost.acquire(app)
        val until = System.currentTimeMillis() + 10_000
        while (again.status(load = true) != GemmaStatus.READY && System.currentTimeMillis() < until) Thread.sleep(10)
        assertEquals(GemmaStatus.READY, again.status(load = false))
    }
}
