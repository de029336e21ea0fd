/*
 * Wraps the on-device ML Kit prompt client so the keyboard can proofread, generate free text,
 * predict next phrases and start the system model download. Every request goes through reply,
 * which checks status on the Default dispatcher, runs the request, and sorts the outcome into
 * Answered, Refused or Failed. The nullable interface methods only unwrap Answered. Status is read
 * afresh for each request, so every call costs an extra checkStatus. One lazily built client is
 * shared by all methods and released by close.
 */
package dev.localtype.keyboard

import android.content.Context
import android.util.Log

import com.google.mlkit.genai.common.DownloadStatus
import com.google.mlkit.genai.common.GenAiException
import com.google.mlkit.genai.prompt.Generation
import com.google.mlkit.genai.prompt.TextPart
import com.google.mlkit.genai.prompt.generateContentRequest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Gemini Nano through AICore.
 *
 * The client is built on first use. If AICore is absent or the model is not ready, every
 * operation returns null (or an empty list) so callers can fall back to another model.
 */
class AiCoreCompletionProvider(private val appContext: Context) : FoundationModelProvider, SystemModelDownloader {

    private val model by lazy { Generation.getClient() }

    override val label = "Gemini Nano"
    override val displayName = "Gemini Nano"

    /** Whether the AICore package is installed on this device. */
    private val aiCoreInstalled: Boolean by lazy {
        // getPackageInfo throws when the package is missing, and runCatching turns that into
        // false; the answer is cached for the life of this instance.
        runCatching { appContext.packageManager.getPackageInfo(AICORE_PACKAGE, 0) }.isSuccess
    }

    override suspend fun status(): FoundationModelStatus = withContext(Dispatchers.Default) {
        if (!aiCoreInstalled) return@withContext FoundationModelStatus.NOT_SUPPORTED
        runCatching {
            // Raw feature status codes reported by the ML Kit client.
            when (model.checkStatus()) {
                3 -> FoundationModelStatus.READY
                1 -> FoundationModelStatus.SYSTEM_MODEL_DOWNLOADABLE
                2 -> FoundationModelStatus.INITIALIZING
                0 -> FoundationModelStatus.NOT_SUPPORTED
                else -> FoundationModelStatus.UNAVAILABLE
            }
        }.getOrElse { error ->
            // A missing feature, missing classes or denied access all mean the model is absent.
            Log.w(TAG, "AICore status unavailable: ${error.message}")
            val message = error.message.orEmpty()
            // Matching is by substring on the message, and runCatching also catches errors such as
            // NoClassDefFoundError; anything unmatched becomes UNAVAILABLE rather than
            // NOT_SUPPORTED.
            if (message.contains("606") || message.contains("FEATURE_NOT_FOUND") ||
                error is NoClassDefFoundError || error is SecurityException
            ) FoundationModelStatus.NOT_SUPPORTED
            else FoundationModelStatus.UNAVAILABLE
        }
    }

    override suspend fun proofread(text: String): String? = proofreadReply(text).value()

    override suspend fun generate(prompt: String): String? = generateReply(prompt).value()

    /**
     * A Refused or Failed reply both end up as an empty list here.
     */
    override suspend fun predict(context: String, limit: Int, avoid: List<String>): List<String> =
        predictReply(context, limit, avoid).value().orEmpty()

    /**
     * Like [proofread], but keeps the verdict apart from the value, so a background refusal can be
     * told apart from a plain failure.
     */
    suspend fun proofreadReply(text: String): ModelFallback.Reply<String> = reply {
        // A missing candidate or null text leaves the block with null, which reply reports as
        // Failed.
        model.generateContent(proofreadPrompt(text)).candidates.firstOrNull()?.text?.let { cleanProofread(text, it) }
    }

    suspend fun generateReply(prompt: String): ModelFallback.Reply<String> = reply {
        model.generateContent(
            generateContentRequest(TextPart(prompt)) {
                // These sampling settings apply only to generate; proofread and predict send
                // whatever request their prompt builders return.
                temperature = 0.7f
                topK = 40
                maxOutputTokens = 256
            }
        ).candidates.firstOrNull()?.text
    }

    suspend fun predictReply(context: String, limit: Int, avoid: List<String>): ModelFallback.Reply<List<String>> =
        reply {
            val response = model.generateContent(predictionPrompt(context, limit, avoid))
            // Parsing asks for avoid.size + limit phrases so enough survive the filter: with limit
            // 3 and avoid ["the", "a"], up to 5 are parsed, any whose first word is "the" or "a"
            // is dropped, and 3 are kept. An empty result becomes null, so it is Failed rather
            // than an empty answer.
            parsePhraseCandidates(response.candidates.firstOrNull()?.text.orEmpty(), avoid.size + limit)
                .filterNot { it.substringBefore(' ') in avoid }
                .take(limit)
                .takeIf { it.isNotEmpty() }
        }

    private suspend fun <T : Any> reply(request: suspend () -> T?): ModelFallback.Reply<T> =
        withContext(Dispatchers.Default) {
            // When the model is not ready the request never runs, so this path is never Refused.
            if (status() != FoundationModelStatus.READY) return@withContext ModelFallback.Reply.Failed
            try {
                request()?.let { ModelFallback.Reply.Answered(it) } ?: ModelFallback.Reply.Failed
            } catch (error: Throwable) {
                // Catching Throwable also catches cancellation; ensureActive rethrows it, so a
                // cancelled call is not reported as Failed.
                ensureActive()
                if (refusedInBackground(error)) ModelFallback.Reply.Refused else ModelFallback.Reply.Failed
            }
        }

    /**
     * Refused and Failed both collapse to null.
     */
    private fun <T : Any> ModelFallback.Reply<T>.value(): T? = (this as? ModelFallback.Reply.Answered)?.value

    override suspend fun download(): FoundationModelStatus = withContext(Dispatchers.Default) {
        // collect suspends until the download flow ends; failures are only logged, and runCatching
        // swallows thrown errors.
        if (status() == FoundationModelStatus.SYSTEM_MODEL_DOWNLOADABLE) {
            runCatching {
                model.download().collect { progress ->
                    if (progress is DownloadStatus.DownloadFailed) {
                        Log.w(TAG, "Nano download failed: ${progress.e.message}")
                    }
                }
            }
        }
        // Status is read again so the caller sees the state after any download attempt.
        status()
    }

    override fun close() {
        runCatching { model.close() }
    }

    private companion object {
        const val TAG = "LocalTypeModel"
        const val AICORE_PACKAGE = "com.google.android.aicore"

        /** Walks up to eight causes looking for the GenAI error code 30, a background refusal. */
        fun refusedInBackground(error: Throwable): Boolean =
            generateSequence(error) { it.cause }.take(8).any { cause ->
                cause is GenAiException && cause.errorCode == 30
            }
    }
}
