/*
 * Tracks one pending suggestion request and its cached answer, using counters to reject stale
 * results. request returns null when the context is already answered or pending; complete stores
 * words only while accepts still matches; answer returns them for that same context. invalidate
 * and reset bump counters, so earlier Request objects stop being accepted.
 */
package dev.localtype.keyboard

class NeuralRequestState {
    data class Request(val generation: Long, val sessionGeneration: Long, val context: String)

    var generation = 0L
        private set
    var sessionGeneration = 0L
        private set
    private var pending: Request? = null
    private var answerContext: String? = null
    private var words: List<String>? = null

    fun invalidate() { generation++; pending = null; answerContext = null; words = null }
    fun reset() { invalidate(); sessionGeneration++ }
    fun request(context: String): Request? {
        if (answerContext == context || pending?.context == context) return null
        generation++
        answerContext = null; words = null
        pending = Request(generation, sessionGeneration, context)
        return pending
    }
    fun answer(context: String): List<String>? = words.takeIf { answerContext == context }
    fun abandon(request: Request) {
        if (pending == request) invalidate()
    }
    fun accepts(request: Request, currentContext: String): Boolean = pending == request &&
        request.generation == generation && request.sessionGeneration == sessionGeneration &&
        request.context == currentContext
    fun complete(request: Request, currentContext: String, words: List<String>): Boolean {
        if (!accepts(request, currentContext)) return false
        // toList copies the words, so later changes to the caller's list leave the stored answer
        // unchanged.
        pending = null; answerContext = request.context; this.words = words.toList()
        return true
    }
}
