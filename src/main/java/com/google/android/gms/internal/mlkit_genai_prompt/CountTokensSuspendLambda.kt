package com.google.android.gms.internal.mlkit_genai_prompt

import com.google.mlkit.genai.prompt.GenerateContentRequest

import kotlinx.coroutines.CoroutineScope

// Coroutine block that counts the tokens of the request with the given client.
internal fun countTokensSuspend(
  modelClient: PromptModelClient,
  request: GenerateContentRequest,
): suspend CoroutineScope.() -> Any = {
  modelClient.countTokens(request)
}
