// Stand-in for ML Kit GenAI's prompt API (not served by any registry here). It stands for the
// Gemini Nano system service (AICore), which this machine lacks: every call answers that the
// feature is unavailable. Only the members LocalType calls. See README, "Stand-ins".
package com.google.mlkit.genai.prompt

import com.google.mlkit.genai.common.DownloadStatus
import com.google.mlkit.genai.common.GenAiException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

object Generation {
    fun getClient(): GenerativeModel = GenerativeModel()
}

class GenerativeModel internal constructor() {
    /** The feature status code; 0 is "unavailable" on a device without the system model. */
    suspend fun checkStatus(): Int = FEATURE_UNAVAILABLE

    suspend fun generateContent(prompt: String): GenerateContentResponse = throw unavailable()

    suspend fun generateContent(request: GenerateContentRequest): GenerateContentResponse = throw unavailable()

    fun download(): Flow<DownloadStatus> = flowOf(DownloadStatus.DownloadFailed(unavailable()))

    fun close() {}

    private fun unavailable() = GenAiException(FEATURE_NOT_FOUND, "$FEATURE_NOT_FOUND: FEATURE_NOT_FOUND, no system model service on this device")

    private companion object {
        const val FEATURE_UNAVAILABLE = 0
        const val FEATURE_NOT_FOUND = 606
    }
}

class TextPart(val text: String)

class GenerateContentRequest(val text: TextPart) {
    var temperature: Float? = null
    var topK: Int? = null
    var maxOutputTokens: Int? = null
}

fun generateContentRequest(text: TextPart, init: GenerateContentRequest.() -> Unit): GenerateContentRequest =
    GenerateContentRequest(text).apply(init)

class GenerateContentResponse(val candidates: List<Candidate>)

class Candidate(val text: String?)
