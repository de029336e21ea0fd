package dev.localtype.keyboard

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * A plain chatbot built into the keyboard. It runs on the on-device foundation models the app
 * already uses, has no internet access, and is told so in its prompt.
 */
object ModelChat {

    /** How much reply to ask for. */
    const val MAX_OUTPUT_TOKENS = 256

    const val TEMPERATURE = 0.7f

    const val TOP_K = 40

    /** What fits in [prompt] before the conversation starts losing its beginning. */
    const val MAX_PROMPT_CHARS: Int = 3000

    /** Longest chat message, in characters. */
    const val MAX_MESSAGE_CHARS: Int = 1000

    /** How long [checkUntilSettled] waits for a loading model by default. */
    const val LOAD_WAIT_MS = 120_000L

    /**
     * The conversation as a prompt for one model that writes only the second speaker's lines.
     *
     * Notes and blank lines are left out. The newest lines are kept first; older ones are dropped
     * whole once the budget runs out, and if the newest line alone does not fit, its start is kept.
     *
     * [maxChars] defaults to [MAX_PROMPT_CHARS].
     */
    fun prompt(lines: List<ChatLine>, maxChars: Int = MAX_PROMPT_CHARS): String {
        val usable = lines.filter { it.kind != ChatLine.Kind.NOTE && it.text.isNotBlank() }

        // The header always goes in; each kept line costs its length plus the newline before it.
        var budget = maxChars - HEADER.length

        val kept = ArrayDeque<String>()
        // Walking newest to oldest and using addFirst gives priority to recent lines but keeps
        // them in chronological order.
        for (line in usable.asReversed()) {
            val speaker = if (line.kind == ChatLine.Kind.PERSON) "Person" else "You"
            val entry = "$speaker: ${line.text.trim()}"
            val cost = entry.length + 1
            if (cost <= budget) {
                kept.addFirst(entry)
                budget -= cost
            } else if (kept.isEmpty()) {
                // The newest line alone is longer than the budget: keep as much of its start as fits.
                kept.addFirst(entry.take((budget - 1).coerceAtLeast(0)))
                break
            } else break
        }

        // The "\n" after HEADER is the newline paid by the first kept line. If maxChars is below
        // the header length, the output is still the whole header plus that newline.
        return HEADER + "\n" + kept.joinToString("\n")
    }

    /**
     * Strip a speaker label in front of the reply, anything from where the model starts writing
     * the person's turn, and bold and heading Markdown. Null when nothing is left to show.
     */
    fun cleanReply(raw: String?): String? {
        var text = (raw ?: "").trim()
            .replace(Regex("^(you|assistant|model|gemma|gemini nano)\\s*:\\s*", RegexOption.IGNORE_CASE), "")

        // The model went on to write the person's next line; cut it there.
        val playTurns = Regex("(^|\\n)\\s*person\\s*:", RegexOption.IGNORE_CASE).find(text)
        // A "Person:" at the very start leaves nothing, so the reply becomes null.
        if (playTurns != null) text = text.substring(0, playTurns.range.first)

        // Only doubled markers are removed; single * or _ stay, such as list bullets.
        text = text.replace("**", "").replace("__", "")
        text = text.replace(Regex("^#{1,6}\\s+", RegexOption.MULTILINE), "")
        // Three or more newlines shrink to one blank line.
        text = text.replace(Regex("\\n{3,}"), "\n\n").trim()
        return text.ifEmpty { null }
    }

    /**
     * Where the chat is. [index] is the position of the provider whose status decided [state],
     * or -1 when there is none.
     */
    data class Availability(val state: State, val index: Int = -1)

    enum class State { CHECKING, READY, LOADING, FAILED, NOT_SET_UP }

    /**
     * The reading of a set of provider statuses: the first READY one wins, else the first that is
     * loading, else the first that is unavailable.
     */
    fun availability(statuses: List<FoundationModelStatus>): Availability {
        val ready = statuses.indexOf(FoundationModelStatus.READY)
        if (ready >= 0) return Availability(State.READY, ready)

        val initializing = statuses.indexOf(FoundationModelStatus.INITIALIZING)
        if (initializing >= 0) return Availability(State.LOADING, initializing)

        val unavailable = statuses.indexOf(FoundationModelStatus.UNAVAILABLE)
        if (unavailable >= 0) return Availability(State.FAILED, unavailable)

        // No statuses at all: nothing is set up.
        return Availability(State.NOT_SET_UP)
    }

    /**
     * Ask each provider in order whether it can chat, stopping at the first that is ready. A
     * status call that fails counts as unavailable.
     */
    suspend fun check(providers: List<FoundationModelProvider>): Availability {
        val statuses = ArrayList<FoundationModelStatus>(providers.size)
        for (provider in providers) {
            val status = withContext(Dispatchers.Default) {
                // A provider that throws can only make the result FAILED when no other is ready or
                // loading.
                runCatching { provider.status() }.getOrDefault(FoundationModelStatus.UNAVAILABLE)
            }
            statuses.add(status)
            // Stopping at READY keeps each status's index equal to its provider's index, which
            // availability reports.
            if (status == FoundationModelStatus.READY) break
        }
        return availability(statuses)
    }

    /**
     * Write the second speaker. Null means no provider was ready or none produced a usable
     * reply. The same prompt goes to each ready provider in turn.
     */
    suspend fun reply(providers: List<FoundationModelProvider>, lines: List<ChatLine>): ChatLine? {
        val prompt = prompt(lines)
        for (provider in providers) {
            val ready = withContext(Dispatchers.Default) {
                runCatching { provider.status() }.getOrNull()
            }
            if (ready != FoundationModelStatus.READY) continue

            val text = withContext(Dispatchers.Default) {
                // A throw or null result moves on to the next provider.
                runCatching { provider.generate(prompt) }.getOrNull()
            } ?: continue
            val cleaned = cleanReply(text) ?: continue

            return ChatLine(ChatLine.Kind.MODEL, cleaned, provider.label)
        }
        return null
    }

    /**
     * Check until no provider is loading any more or [waitMs] has passed, polling every [pollMs].
     * [onEach] sees every reading.
     */
    suspend fun checkUntilSettled(
        providers: List<FoundationModelProvider>,
        waitMs: Long = LOAD_WAIT_MS,
        pollMs: Long = 1_000L,
        onEach: (Availability) -> Unit = {},
    ): Availability {
        var waited = 0L
        var current = check(providers)
        while (true) {
            onEach(current)
            // onEach runs before this test, so the final reading is reported too. Only delays
            // count towards waited, not time spent in check. With waitMs 120000 and pollMs 1000
            // there are at most 121 checks.
            if (current.state != State.LOADING || waited >= waitMs) return current
            delay(pollMs)
            // coerceAtLeast(1) makes the wait advance even when pollMs is zero or negative, so the
            // loop still ends once waited reaches waitMs.
            waited += pollMs.coerceAtLeast(1)
            current = check(providers)
        }
    }

    /** Check, wait out a load, and ask. */
    suspend fun answer(
        providers: List<FoundationModelProvider>,
        lines: List<ChatLine>,
        waitMs: Long = LOAD_WAIT_MS,
        pollMs: Long = 1_000L,
    ): ChatLine? {
        // The result is ignored: reply checks each provider's status again and still runs after a
        // timeout.
        checkUntilSettled(providers, waitMs = waitMs, pollMs = pollMs)
        return reply(providers, lines)
    }

    private const val HEADER = "You are a friendly assistant built into LocalType, a phone keyboard app, chatting with the person using it. You run entirely on this phone without the internet, so you cannot look anything up.\nAnswer briefly in plain text, without Markdown.\nWrite only your next reply in this conversation.\n"
}
