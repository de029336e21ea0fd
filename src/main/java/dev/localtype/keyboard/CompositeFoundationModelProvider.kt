/*
 * Routes each prediction, proofreading and generation request to Gemini Nano or, failing that, to
 * the Gemma engine, with the fallback deciding at each step. Every request goes through answer,
 * which asks Nano only when the fallback permits it and Nano reports ready. It records Nano's
 * reply with the fallback and turns to Gemma when that reply calls for it. Gemma's status is
 * handed to the fallback each time it is read, and the note that record returns drives the
 * remembered refusal flag.
 */
package dev.localtype.keyboard

import android.content.Context
import android.util.Log

/**
 * The typing model: Gemini Nano first, the on-device Gemma engine while Nano isn't usable.
 *
 * When Nano is asked and when Gemma is asked after it is decided by [ModelFallback], which this
 * class runs. In short:
 *
 *  - **Nano refusing to the keyboard is surfaced, not hidden.** ML Kit blocks background use of
 *    Gemini Nano (`BACKGROUND_USE_BLOCKED`), so a phone may answer "no" to the keyboard. On the
 *    first refusal we say so in `logcat` and remember it, so the settings screen can explain why
 *    suggestions come from the other model.
 *
 *  - **Nano answering in another app clears that note again.**
 *
 * @param appContext used only to remember whether Nano has refused to the keyboard, so the
 * settings screen can say so.
 * @param nano the Gemini Nano client.
 * @param gemma the on-device Gemma engine; serves as the fallback when Nano isn't ready for the
 * keyboard or its reply calls for Gemma.
 * @param fallback decides when Nano is asked and when Gemma is asked after it.
 */
internal class CompositeFoundationModelProvider(
  private val appContext: Context,
  private val nano: AiCoreCompletionProvider,
  private val gemma: LiteRtGemmaCompletionProvider,
  private val fallback: ModelFallback = ModelFallback.keyboard,
) : FoundationModelProvider {

  override val label = "On-device model"

  override suspend fun status(): FoundationModelStatus {
    // Nano is only queried when the fallback permits it; otherwise null goes to combine, so
    // Gemma's status alone decides.
    val nanoStatus = if (fallback.asksNano()) nano.status() else null
    // A ready Nano needs no Gemma, so Gemma's status is cleared rather than asked.
    if (nanoStatus == FoundationModelStatus.READY) {
      fallback.gemmaStatus = null
      return FoundationModelStatus.READY
    }
    // Reached when Nano was not asked or is not ready, so Gemma is queried and its status is also
    // handed to the fallback.
    return ModelFallback.combine(
      nano = nanoStatus,
      gemma = gemmaStatus(),
    )
  }

  /** Gemma's status, also handed to [fallback]. */
  private suspend fun gemmaStatus(): FoundationModelStatus =
    gemma.status().also { fallback.gemmaStatus = it }

  /**
   * Asks Nano when [fallback] allows it and Nano is ready. Gemma is asked only if Nano can't be
   * asked or its reply calls for Gemma, and only once Gemma is ready; otherwise there is no answer.
   */
  private suspend fun <T : Any> answer(
    fromNano: suspend () -> ModelFallback.Reply<T>,
    fromGemma: suspend () -> T?,
  ): T? {
    if (fallback.asksNano() && nano.status() == FoundationModelStatus.READY) {
      // The reply is recorded before deciding where to go next, so a refusal is noted even when
      // Gemma then answers.
      val reply = fromNano().also { note(fallback.record(it)) }
      // Relies on asksGemmaAfter returning false only for an Answered reply; any other reply would
      // fail this cast with a ClassCastException.
      if (!ModelFallback.asksGemmaAfter(reply)) return (reply as ModelFallback.Reply.Answered).value
    }

    // Returns null when Gemma is not ready, whether Nano was skipped or its reply pointed here.
    if (gemmaStatus() != FoundationModelStatus.READY) return null
    return fromGemma()
  }

  /** Logs Nano's first refusal to the keyboard and remembers whether it refuses, for settings. */
  private fun note(note: ModelFallback.Note) {
    when (note) {
      ModelFallback.Note.FIRST_REFUSAL -> {
        Log.i(
          TAG,
          "Gemini Nano refused to the keyboard outside LocalType (ML Kit BACKGROUND_USE_BLOCKED); " +
            "Gemma serves other apps",
        )
        // Stored through KeyboardSettings so the flag can be read outside this provider.
        KeyboardSettings.rememberNanoRefusedToKeyboard(appContext, blocked = true)
      }
      ModelFallback.Note.ANSWERED_IN_OTHER_APP ->
        KeyboardSettings.rememberNanoRefusedToKeyboard(appContext, blocked = false)
      ModelFallback.Note.NONE -> Unit
    }
  }

  /**
   * An empty Gemma list becomes null inside answer, and orEmpty turns every missing answer back
   * into an empty list, so predict never returns null.
   */
  override suspend fun predict(context: String, limit: Int, avoid: List<String>): List<String> =
    answer(
      fromNano = { nano.predictReply(context, limit, avoid) },
      fromGemma = { gemma.predict(context, limit, avoid).ifEmpty { null } },
    ).orEmpty()

  override suspend fun proofread(text: String): String? =
    answer(fromNano = { nano.proofreadReply(text) }, fromGemma = { gemma.proofread(text) })

  /**
   * The identity check accepts every reply, so neither model's answer is rejected.
   */
  override suspend fun generate(prompt: String): String? = generate(prompt) { it }

  /**
   * Passes every reply either model gives through [accept]; a reply it rejects counts as a
   * failure.
   */
  override suspend fun generate(prompt: String, accept: (String) -> String?): String? =
    answer(
      fromNano = { nano.generateReply(prompt).accepting(accept) },
      fromGemma = { gemma.generate(prompt)?.let(accept) },
    )

  /**
   * An answer passed through [accept]; a rejected answer becomes [ModelFallback.Reply.Failed],
   * any other reply stays as it is.
   */
  private fun ModelFallback.Reply<String>.accepting(
    accept: (String) -> String?,
  ): ModelFallback.Reply<String> = when (this) {
    is ModelFallback.Reply.Answered ->
      accept(value)?.let { ModelFallback.Reply.Answered(it) } ?: ModelFallback.Reply.Failed
    else -> this
  }

  override fun setKeepLoaded(keep: Boolean) {
    // Both models get the setting, since either may serve the next request.
    nano.setKeepLoaded(keep)
    gemma.setKeepLoaded(keep)
  }

  override fun close() {
    // Both models are closed, because either may have been used.
    nano.close()
    gemma.close()
  }

  private companion object {
    const val TAG = "LocalTypeModel"
  }
}
