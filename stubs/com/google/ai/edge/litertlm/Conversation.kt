// Stand-in for LiteRT-LM's conversation types (see Engine.kt): only the members LocalType calls.
package com.google.ai.edge.litertlm

class SamplerConfig(val topK: Int, val topP: Double, val temperature: Double, val seed: Int)

class ConversationConfig(val samplerConfig: SamplerConfig, val maxTokens: Int)

class Message(private val text: String) {
    override fun toString(): String = text
}

/**
 * Answers with the prompt's last line, less a leading "Speaker:" label, tidied as a sentence
 * (single spaces, a capital first letter, a closing full stop), one token a word up to maxTokens.
 */
class Conversation internal constructor(private val config: ConversationConfig) : AutoCloseable {
    fun sendMessage(prompt: String): Message {
        val line = prompt.lines().lastOrNull { it.isNotBlank() }.orEmpty()
            .replace(Regex("^\\p{L}+:\\s+"), "")
        val words = line.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.take(config.maxTokens)
        var reply = words.joinToString(" ").replaceFirstChar { it.uppercaseChar() }
        if (reply.lastOrNull()?.isLetterOrDigit() == true) reply += "."
        return Message(reply)
    }

    override fun close() {}
}
