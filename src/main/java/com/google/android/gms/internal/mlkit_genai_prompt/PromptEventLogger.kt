/*
 * Builds telemetry events for the prompt API and sends them to a metric logger registered as
 * "genai-prompt". Each hook fills a client event with the shared config, wraps it with
 * LogEventFactory and logs it. The event code comes from mapToEventCode, using the processor type,
 * the kind of request and whether the request wrapper has a request class. Inference and
 * count-tokens hooks receive requests typed as Any and cast them to RequestWrapper, so callers
 * must pass that type. Failure events carry only an error code and error type, with no sizes or
 * options.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import com.google.mlkit.genai.common.GenAiException
import com.google.mlkit.genai.prompt.GenerateContentRequest
import com.google.mlkit.genai.prompt.GenerateContentResponse
import com.google.mlkit.genai.prompt.GenerationConfig
import com.google.mlkit.genai.prompt.ImagePart
import com.google.mlkit.genai.prompt.TextPart

import java.time.Duration

/**
 * processorType picks the family of event codes used for every event this logger sends.
 */
class PromptEventLogger(
  options: GenerationConfig,
  private val processorType: InferenceMode,
) : EventLogger {
  /**
   * Built once and attached to every create, close, inference and count-tokens event, so each of
   * them reports regenerative generation mode.
   */
  private val config: EventConfig = EventConfigBuilder()
    .setGenerationMode(GenerationMode.GENERATION_MODE_REGENERATIVE)
    .build()
  private val logger: MetricLogger = MetricLoggerFactory.getLoggerInstance("genai-prompt")

  /**
   * Adds the character length of the prompt prefix to the lengths of every TextPart in all
   * contents; image and other parts add nothing. For example, a prefix "Hi" with text parts "abc"
   * and "de" gives 2 + 3 + 2 = 7. Both inference modes return the same sum.
   */
  private fun countTextLength(request: GenerateContentRequest): Int {
    var length = request.promptPrefix?.textString?.length ?: 0
    length += request.contents.sumOf { content ->
      content.parts.sumOf { part -> if (part is TextPart) part.textString.length else 0 }
    }

    return when (processorType) {
      InferenceMode.INFERENCE_WITHOUT_CACHE,
      InferenceMode.INFERENCE_WITH_CACHE -> length
    }
  }

  override fun logCreate() {
    val event = ClientEventBuilder()
      .setModelInfo(ModelInfoBuilder().setConfig(config).build())
    // A create event has no request, so the structured-output flag is fixed to false.
    val code = mapToEventCode(processorType, RequestType.CREATE, false)
    logger.log(LogEventFactory.createLogEvent(event), code)
  }

  override fun logCreateError(errorCode: Int, @GenAiException.ErrorCode errorClass: Int) {
    // With no request, a null wrapper is passed, so the error is logged as an inference event
    // under the non-structured inference code.
    logInferenceFailure(null, errorCode, errorClass)
  }

  override fun logClose() {
    val event = ClientEventBuilder()
      .setCloseEvent(CloseEventBuilder().setConfig(config).build())
    val code = mapToEventCode(processorType, RequestType.CLOSE, false)
    logger.log(LogEventFactory.createLogEvent(event), code)
  }

  override fun logInference(
    commonBuilder: CommonEventBuilder,
    rawRequest: Any,
    rawResponse: Any
  ) {
    // Both casts throw ClassCastException if the caller passes any other type.
    val requestWrapper = rawRequest as RequestWrapper
    val response = rawResponse as GenerateContentResponse
    val request = requestWrapper.request

    val attachments = mutableListOf<ModalityInfo>()

    // Each ImagePart adds one image entry whose data size is the bitmap's pixel count; a 640 by
    // 480 bitmap records 307200.
    for (content in request.contents) {
      for (part in content.parts) {
        if (part is ImagePart) {
          val height = part.bitmap.height
          val width = part.bitmap.width
          attachments.add(
            ModalityInfoBuilder()
              .setModalityType(ModalityType.MODALITY_TYPE_IMAGE)
              .setDataSize((height * width).toLong())
              .build()
          )
        }
      }
    }

    // These values are character counts from countTextLength. The text-token field receives only
    // the prefix length.
    val totalTokens = countTextLength(request)
    val prefixLength = request.promptPrefix?.textString?.length ?: 0
    val textInfo = ModalityInfoBuilder()
      .setModalityType(ModalityType.MODALITY_TYPE_TEXT)
      .setDataSize(totalTokens.toLong())
      .setTokenCount(
        TokenCountBuilder()
          .setTotalTokens(totalTokens)
          .setTextTokens(prefixLength)
          .build(),
      )
      .build()
    // The text entry is appended after all image entries, so it is always last in the list.
    attachments.add(textInfo)

    // Output length is the length of the longest candidate text. A null text counts as 0, and an
    // empty candidate list also gives 0.
    val event = ClientEventBuilder()
      .setInferenceEvent(
        InferenceEventBuilder()
          .setConfig(config)
          .setOptions(
            InferenceOptionsBuilder()
              .setTemperature(request.temperature)
              .setSeed(request.seed)
              .setTopK(request.topK)
              .setCandidateCount(request.candidateCount)
              .setMaxOutputTokens(request.maxOutputTokens)
              .setModalityInfos(CollectionUtils.toImmutableList(attachments))
              .build(),
          )
          .setCommonEvent(
            commonBuilder
              .setInputTextLength(countTextLength(request))
              .setOutputTextLength(
                response.candidates.maxOfOrNull { it.text?.length ?: 0 } ?: 0,
              )
              .build(),
          )
          .build(),
      )

    // A non-null requestClass marks the request as structured output and selects the
    // structured-output code.
    logger.log(
      LogEventFactory.createLogEvent(event),
      mapToEventCode(
        processorType,
        RequestType.INFERENCE,
        requestWrapper.requestClass != null,
      ),
    )
  }

  /**
   * Used with or without a request. A null wrapper always selects the non-structured code. The
   * event holds only the error code and the type that EventLogger.toErrorType derives from
   * errorClass.
   */
  fun logInferenceFailure(
    wrapper: RequestWrapper?,
    errorCode: Int,
    errorClass: Int,
  ) {
    val event = ClientEventBuilder()
      .setInferenceEvent(
        InferenceEventBuilder()
          .setConfig(config)
          .setCommonEvent(
            CommonEventBuilder().setErrorCode(errorCode)
              .setErrorType(EventLogger.toErrorType(errorClass))
              .build(),
          )
          .build(),
      )
    logger.log(
      LogEventFactory.createLogEvent(event),
      mapToEventCode(
        processorType,
        RequestType.INFERENCE,
        wrapper?.requestClass != null,
      ),
    )
  }

  override fun logInferenceError(request: Any, errorCode: Int, errorClass: Int) {
    // This passes the wrapper on, unlike logCreateError, so a structured-output request keeps its
    // structured code.
    logInferenceFailure(request as RequestWrapper, errorCode, errorClass)
  }

  override fun logCountTokens(
    commonBuilder: CommonEventBuilder,
    request: Any,
    count: Int,
    duration: Duration?
  ) {
    val wrapper = request as RequestWrapper
    // Duration is optional; when it is null, no duration is set on the builder.
    duration?.let { commonBuilder.setDurationMs(it.toMillis()) }

    // The token count passed in goes into setRequestCount. The input length is the character sum
    // from countTextLength.
    val event = ClientEventBuilder()
      .setCountTokensEvent(
        CountTokensEventBuilder()
          .setConfig(config)
          .setRequestCount(count)
          .setCommonEvent(
            commonBuilder
              .setInputTextLength(countTextLength(wrapper.request))
              .build(),
          )
          .build(),
      )
    logger.log(
      LogEventFactory.createLogEvent(event),
      mapToEventCode(
        processorType,
        RequestType.COUNT_TOKENS,
        wrapper.requestClass != null,
      ),
    )
  }

  /**
   * Mirrors logInferenceFailure but builds a count-tokens event; a null wrapper selects the
   * non-structured code.
   */
  fun logCountTokensFailure(
    wrapper: RequestWrapper?,
    errorCode: Int,
    errorClass: Int,
  ) {
    val event = ClientEventBuilder()
      .setCountTokensEvent(
        CountTokensEventBuilder()
          .setConfig(config)
          .setCommonEvent(
            CommonEventBuilder().setErrorCode(errorCode)
              .setErrorType(EventLogger.toErrorType(errorClass))
              .build(),
          )
          .build(),
      )
    logger.log(
      LogEventFactory.createLogEvent(event),
      mapToEventCode(
        processorType,
        RequestType.COUNT_TOKENS,
        wrapper?.requestClass != null,
      ),
    )
  }

  override fun logCountTokensError(errorCode: Int, @GenAiException.ErrorCode errorClass: Int) {
    // No request is available here, so the non-structured count-tokens code is used.
    logCountTokensFailure(null, errorCode, errorClass)
  }

  override fun logCountTokensFailureFromRequest(rawRequest: Any, errorCode: Int, errorClass: Int) {
    // Throws ClassCastException unless rawRequest is a RequestWrapper.
    logCountTokensFailure(rawRequest as RequestWrapper, errorCode, errorClass)
  }

  companion object {
    /**
     * Each mode has its own create, inference and close codes, but both modes return the same
     * count-tokens codes. For example, INFERENCE_WITH_CACHE with INFERENCE and the structured flag
     * set gives SAPI_PROMPT_STRUCTURED_OUTPUT_INFERENCE_WITH_CACHE_INFERENCE.
     */
    private fun mapToEventCode(
      processorType: InferenceMode,
      type: RequestType,
      structuredOutput: Boolean,
    ): EventCode = when (processorType) {
      InferenceMode.INFERENCE_WITHOUT_CACHE -> when (type) {
        RequestType.CREATE -> EventCode.SAPI_PROMPT_CREATE
        RequestType.INFERENCE -> if (structuredOutput) {
          EventCode.SAPI_PROMPT_STRUCTURED_OUTPUT_INFERENCE
        } else {
          EventCode.SAPI_PROMPT_INFERENCE
        }

        RequestType.COUNT_TOKENS -> if (structuredOutput) {
          EventCode.SAPI_PROMPT_STRUCTURED_OUTPUT_COUNT_TOKENS
        } else {
          EventCode.SAPI_PROMPT_COUNT_TOKENS
        }

        RequestType.CLOSE -> EventCode.SAPI_PROMPT_CLOSE
      }

      InferenceMode.INFERENCE_WITH_CACHE -> when (type) {
        RequestType.CREATE -> EventCode.SAPI_PROMPT_INFERENCE_WITH_CACHE_CREATE
        RequestType.INFERENCE -> if (structuredOutput) {
          EventCode.SAPI_PROMPT_STRUCTURED_OUTPUT_INFERENCE_WITH_CACHE_INFERENCE
        } else {
          EventCode.SAPI_PROMPT_INFERENCE_WITH_CACHE_INFERENCE
        }

        RequestType.COUNT_TOKENS -> if (structuredOutput) {
          EventCode.SAPI_PROMPT_STRUCTURED_OUTPUT_COUNT_TOKENS
        } else {
          EventCode.SAPI_PROMPT_COUNT_TOKENS
        }

        RequestType.CLOSE -> EventCode.SAPI_PROMPT_INFERENCE_WITH_CACHE_CLOSE
      }
    }
  }
}
