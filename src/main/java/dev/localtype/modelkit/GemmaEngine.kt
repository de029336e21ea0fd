package dev.localtype.modelkit

import android.content.Context
import android.os.SystemClock
import android.util.Log

import com.google.ai.edge.litertlm.Backend
import com.google.ai.edge.litertlm.ConversationConfig
import com.google.ai.edge.litertlm.Engine
import com.google.ai.edge.litertlm.EngineConfig
import com.google.ai.edge.litertlm.SamplerConfig

/**
 * Owns at most one live LiteRT-LM [Engine].
 *
 * Every operation is blocking and must stay off the main thread.
 * [ensureLoaded] always closes the previous engine before opening the next.
 */
class GemmaEngine(private val context: Context) {

    fun status(): GemmaStatus {
        val active = files.active() ?: return GemmaStatus.MODEL_FILE_MISSING
        return when {
            // A loaded engine for a previous file does not count: switching the import reports
            // INITIALIZING until ensureLoaded runs again.
            engine != null && loadedPath == active.absolutePath -> GemmaStatus.READY
            failedPath == active.absolutePath -> GemmaStatus.UNAVAILABLE
            else -> GemmaStatus.INITIALIZING
        }
    }

    /**
     * Load an engine for the active model file, trying each candidate backend in
     * turn. If none starts, the path is remembered as failed until
     * [forgetFailure] is called.
     */
    fun ensureLoaded() {
        val file = files.active()
        if (file == null) {
            close()
            return
        }
        if ((engine != null) && (loadedPath == file.absolutePath)) return
        if (failedPath == file.absolutePath) return

        // Closing first keeps at most one native engine alive, even when the active file changed
        // since the last load.
        close()
        // The marker is written before an NPU attempt and removed on success, so a
        // leftover marker means an earlier NPU attempt never completed; it is not retried.
        val marker = files.npuAttemptMarker(file)
        val npuAttempted = marker.exists()
        // Generic builds try GPU then CPU. Vendor builds try the NPU only once, and after a
        // leftover marker the list is empty and the path is marked failed.
        val backends = when {
            !isAcceleratorBuild(files.activeName()) -> BACKENDS()
            !npuAttempted -> listOf(Backend.NPU(context.applicationInfo.nativeLibraryDir))
            else -> emptyList()
        }

        for (backend in backends) {
            // Backend subclasses are told apart by simple class name; renaming the NPU type would
            // skip marker handling.
            val isNpu = backend.javaClass.simpleName == "NPU"
            // Written before initialize, so a process crash during native init leaves the marker
            // behind.
            if (isNpu) marker.writeText("attempted")

            val candidate = Engine(
                EngineConfig(
                    modelPath = file.absolutePath,
                    backend = backend,
                    cacheDir = context.cacheDir.absolutePath,
                ),
            )
            val started = SystemClock.elapsedRealtime()
            try {
                candidate.initialize()
                Log.i(TAG, "Engine ready on ${backend.javaClass.simpleName} in ${SystemClock.elapsedRealtime() - started} ms")
                if (isNpu) marker.delete()
                engine = candidate
                loadedPath = file.absolutePath
                return
            } catch (error: Throwable) {
                Log.w(TAG, "Engine failed on ${backend.javaClass.simpleName}: ${error.message}")
                try {
                    candidate.close()
                } catch (_: Throwable) {
                    // Never mask the engine's own failure with a close error.
                }
            }
        }
        // Reached only when every candidate failed or none was tried; status() then reports
        // UNAVAILABLE.
        failedPath = file.absolutePath
    }

    /**
     * One stateless generation in a fresh conversation.
     *
     * Returns null rather than throwing; a failure also closes the engine.
     */
    fun generate(prompt: String, sampling: Sampling, maxTokens: Int): String? {
        val current = engine ?: return null
        return try {
            current.createConversation(
                ConversationConfig(
                    samplerConfig = SamplerConfig(
                        sampling.topK,
                        sampling.topP,
                        sampling.temperature,
                        sampling.seed,
                    ),
                    maxTokens = maxTokens,
                ),
            ).use { conversation -> conversation.sendMessage(prompt).toString() }
        } catch (error: Throwable) {
            Log.w(TAG, "Generation failed: ${error.javaClass.simpleName}")
            // failedPath is not set here, so status() becomes INITIALIZING and the next
            // ensureLoaded reopens the same file.
            close()
            null
        }
    }

    /** Release native memory now, not at next GC. Safe to call repeatedly. */
    fun close() {
        try {
            engine?.close()
        } catch (_: Throwable) {
            // Closing an engine that is mid-failure may throw; the state is
            // being discarded either way.
        }
        // Cleared even if close threw, so status() never reports READY for a discarded engine.
        engine = null
        loadedPath = null
    }

    fun forgetFailure() {
        failedPath = null
    }

    @Volatile
    private var engine: Engine? = null

    @Volatile
    private var loadedPath: String? = null

    @Volatile
    private var failedPath: String? = null

    private val files = GemmaModelFiles(context)

    companion object {
        private const val TAG = "LocalTypeModel"

        // A lambda, so each load builds fresh backend objects. GPU is listed before CPU.
        private val BACKENDS: () -> List<Backend> = { listOf(Backend.GPU(), Backend.CPU()) }

        /** True when the file name marks a build for a specific NPU vendor. */
        fun isAcceleratorBuild(name: String?): Boolean =
            name?.contains("_Google_Tensor_", ignoreCase = true) == true
                || name?.contains("_qualcomm_", ignoreCase = true) == true
                || name?.contains(".qualcomm.", ignoreCase = true) == true
                || name?.contains("mediatek", ignoreCase = true) == true
    }
}
