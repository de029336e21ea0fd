/*
 * Builds each local model provider once per process and hands the same instances to every caller,
 * along with one composite that wraps both. Every getter takes the lock on this object before
 * reading or filling its volatile field. The Gemma provider serves as both installer and receiver
 * of model-file change notices.
 */
package dev.localtype.keyboard

import android.content.Context
import dev.localtype.modelkit.ModelDownloads

/** Process-scoped provider builder. */
object FoundationModelProviderFactory {

    @Volatile private var composite: CompositeFoundationModelProvider? = null
    @Volatile private var aiCore: AiCoreCompletionProvider? = null
    @Volatile private var gemma: LiteRtGemmaCompletionProvider? = null

    /**
     * The lock is reentrant, so the nested getters can take it again while this one holds it, and
     * the composite wraps the same instances the other accessors return.
     */
    fun create(context: Context): FoundationModelProvider {
        synchronized(this) {
            return composite ?: CompositeFoundationModelProvider(
                context.applicationContext,
                aiCoreProvider(context),
                gemmaProvider(context)
            ).also { composite = it }
        }
    }

    /** Every chat-capable local model in priority order. */
    fun chatProviders(context: Context): List<FoundationModelProvider> = listOf(
        aiCoreProvider(context),
        gemmaProvider(context)
    )

    /**
     * The system-domain downloader for model files that belong on the
     * device rather than in the app (Gemini Nano).
     */
    fun systemDownloader(context: Context): SystemModelDownloader =
        aiCoreProvider(context)

    /** Hook for model-file changes; notifies the file-backed provider. */
    fun onModelFilesChanged(context: Context) {
        gemmaProvider(context).onModelFilesChanged()
    }

    /** The file-backed installer. */
    fun installer(context: Context): FoundationModelInstaller =
        gemmaProvider(context)

    // Each provider is created once per process and shared.
    private fun aiCoreProvider(context: Context): AiCoreCompletionProvider =
        synchronized(this) {
            aiCore ?: AiCoreCompletionProvider(context.applicationContext)
                .also { aiCore = it }
        }

    private fun gemmaProvider(context: Context): LiteRtGemmaCompletionProvider =
        synchronized(this) {
            // Both also calls bind to the constructor, not to the elvis result, so the listener is
            // registered only when the instance is first built.
            gemma ?: LiteRtGemmaCompletionProvider(context.applicationContext)
                .also { gemma = it }
                .also { ModelDownloads.setFilesChanged(::onModelFilesChanged) }
        }
}
