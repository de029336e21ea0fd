// Stand-in for the LiteRT-LM on-device LLM runtime (not served by any registry here): only the
// members LocalType calls. It runs on the CPU backend alone (this machine has no GPU or NPU for it),
// refuses a missing or empty model file, and its conversations answer with text computed from the
// prompt, not with a language model. See README, "Stand-ins".
package com.google.ai.edge.litertlm

import java.io.File

/** Where the engine runs; callers tell the kinds apart by class name. */
sealed class Backend {
    class CPU : Backend()
    class GPU : Backend()
    class NPU(val nativeLibraryDir: String) : Backend()
}

class EngineConfig(val modelPath: String, val backend: Backend, val cacheDir: String? = null)

class Engine(private val config: EngineConfig) {
    private var ready = false

    fun initialize() {
        val model = File(config.modelPath)
        check(model.isFile && model.length() > 0L) { "Model file missing or empty: ${config.modelPath}" }
        check(config.backend is Backend.CPU) { "No ${config.backend.javaClass.simpleName} on this device" }
        ready = true
    }

    fun createConversation(config: ConversationConfig): Conversation {
        check(ready) { "Engine not initialized" }
        return Conversation(config)
    }

    fun close() {
        ready = false
    }
}
