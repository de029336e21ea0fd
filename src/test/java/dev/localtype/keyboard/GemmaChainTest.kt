/*
 * Drives LiteRtGemmaCompletionProvider under Robolectric, with the model service bound before each
 * test, through status, proofreading, word prediction, install and remove. Every call that needs
 * the engine runs inside onMainLooper. readyStatus polls while the status reads INITIALIZING, so
 * an assertion sees the state after loading ends. The first test writes text at the path
 * GemmaModelFiles gives for the imported model. The second installs a generated file through the
 * provider and then removes it again.
 */
package dev.localtype.keyboard

import android.net.Uri
import dev.localtype.modelkit.GemmaModelFiles
import dev.localtype.modelkit.bindModelService
import dev.localtype.modelkit.onMainLooper
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.delay
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The keyboard's Gemma provider through RemoteModelClient, ModelInferenceService and ModelHost to the engine. */
@RunWith(RobolectricTestRunner::class)
class GemmaChainTest {
    /**
     * The Robolectric application, shared by the service binding and the provider; Robolectric
     * gives each test a fresh one.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun bindTheModelService() {
        // Runs before each test, because each test's new application needs its own binding before
        // a provider is built on it.
        bindModelService(app)
    }

    @Test
    fun proofreadAndModelWordsGoThroughTheModelProcessToTheEngineAndBack() {
        // Creates the parent folders and puts text at the imported-model path, which is enough
        // here for the chain to report READY and answer.
        GemmaModelFiles(app).imported.apply { parentFile!!.mkdirs(); writeText("weights") }
        val gemma = LiteRtGemmaCompletionProvider(app)

        // readyStatus waits out INITIALIZING, so READY here means loading has finished rather than
        // only started.
        assertEquals(FoundationModelStatus.READY, onMainLooper { gemma.readyStatus() })
        assertEquals("Hello world.", onMainLooper { gemma.proofread("hello world") })
        // The call passes 3 and an empty list alongside the text, and the expected answer is that
        // same text as the single entry.
        assertEquals(listOf("see you"), onMainLooper { gemma.predict("see you", 3, emptyList()) })
    }

    @Test
    fun anImportedModelIsReadyUntilItIsRemoved() {
        // 16 shl 20 is 16 × 1,048,576 = 16,777,216 zero bytes, written to the cache directory and
        // handed to install as a file Uri.
        val source = File(app.cacheDir, "gemma.litertlm").apply { writeBytes(ByteArray(16 shl 20)) }
        val gemma = LiteRtGemmaCompletionProvider(app)
        val result = AtomicReference<Result<InstalledModel>>()
        // The third argument is an empty lambda, and the result arrives through the
        // AtomicReference's set.
        gemma.install(app, Uri.fromFile(source), {}, result::set)
        // Polls every 10 ms until install has stored a result.
        while (result.get() == null) Thread.sleep(10)
        // getOrThrow rethrows a failed install; on success the reported size must equal the
        // 16,777,216 bytes written.
        assertEquals(16L shl 20, result.get().getOrThrow().sizeBytes)

        assertEquals(FoundationModelStatus.READY, onMainLooper { gemma.readyStatus() })
        gemma.remove()
        // Plain status, not readyStatus, because after removal the expected answer is
        // MODEL_FILE_MISSING and not a loading state.
        assertEquals(FoundationModelStatus.MODEL_FILE_MISSING, onMainLooper { gemma.status() })
    }

    /** The status once the engine has finished loading. */
    private suspend fun FoundationModelProvider.readyStatus(): FoundationModelStatus {
        // Polls every 10 ms while the status is INITIALIZING; any other status, an error included,
        // ends the wait at once.
        while (status() == FoundationModelStatus.INITIALIZING) delay(10)
        return status()
    }
}
