/*
 * Moves keyboard data between the app's stores and a document. `collect` and `apply` start
 * asynchronous store loads on the main thread and count each pending callback in a `Gate`, which
 * fires once when all are released or when a timeout passes. `save` runs `collect`, then encodes
 * and writes on a new thread, and deletes the document if anything fails. `read` streams a
 * document with an early marker check and a size cap, and `decode` accepts only strict UTF-8.
 * Closure state such as `applied`, `saved` or `held` is shared by every callback of one call, so
 * `release` must come after all synchronous `hold` calls.
 */
package dev.localtype.keyboard

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.DocumentsContract
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction

/**
 * Exports the chosen parts of the keyboard's data to a document and imports them back.
 *
 * Export publishes a copy only when every chosen part was read; on any failure the document is
 * deleted. Import filters every row before it reaches a store and caps how many rows it takes.
 */
object CopyTransfer {

    /**
     * Deadline for a Gate, counted from when the Gate is built; after it the Gate reports an
     * incomplete result.
     */
    private const val LIMIT_MS = 20_000L
    /**
     * Cap on pair statistics taken per language in one import, applied after filtering.
     */
    private const val MAX_PAIRS = 65_536
    /**
     * Caps tones taken per import; a base not yet stored is accepted only while the store holds
     * fewer than this.
     */
    private const val MAX_TONES = 512
    /** Longest emoji selector accepted, in UTF-16 units; also the size of the recent list. */
    private const val MAX_EMOJI_UNITS = 32
    /**
     * Bytes buffered before the marker check runs. A document shorter than this never gets the
     * check and goes straight to decode.
     */
    private const val PREFIX_BYTES = 32

    /**
     * Gathers the chosen parts on the main thread. The result is published once every part is
     * complete; a timeout or a blocked-word store that failed to load is reported as null.
     */
    fun collect(
        context: Context,
        parts: Set<Part>,
        made: String,
        done: (KeyboardCopy?) -> Unit,
    ) {
        // Gate posts its timeout on the main looper and the lists below are plain collections.
        // Calling from another thread throws IllegalStateException.
        check(Looper.myLooper() == Looper.getMainLooper())
        val app = context.applicationContext
        val words = ArrayList<KeyboardCopy.Words>()
        val learned = ArrayList<KeyboardCopy.LearnedLanguage>()
        // Distinguishes an absent section from an opened-but-empty store.
        var saved: List<KeyboardCopy.Saved>? = null
        var sites = emptyList<KeyboardCopy.Site>()
        // Set when any blocked-word store fails to load. The whole export then becomes null even
        // if every hold is released.
        var held = false
        // complete is false on timeout. Settings, tones and recent emoji are read synchronously
        // only at this point, not through holds.
        val gate = Gate(done = { complete ->
            if (!complete || held) done(null) else {
                val emoji = PreferenceEmojiStore(app)
                val settings = if (Part.SETTINGS !in parts) null else {
                    KeyboardCopy.Settings(
                        KeyboardSettings.portable(app),
                        emoji.tones().entries.sortedBy { it.key }
                            .map { (base, tone) -> KeyboardCopy.Tone(base, tone) },
                        emoji.defaultTone(),
                    )
                }
                done(
                    KeyboardCopy(
                        "0.5.60", 81, made, settings,
                        words.takeIf { Part.WORDS in parts }?.filter {
                            it.added.isNotEmpty() || it.blocked.isNotEmpty()
                        },
                        saved,
                        if (Part.LEARNED !in parts) null
                        else KeyboardCopy.Learned(
                            learned.filter { it.pairs.isNotEmpty() || it.contexts.isNotEmpty() || it.spellings.isNotEmpty() },
                            sites, emoji.recent(),
                        ),
                    ),
                )
            }
        })

        if (Part.WORDS in parts || Part.LEARNED in parts) {
            for (language in LanguageProfile.WITH_WORDS) {
                val hasData = JournalLearningStore.exists(app, language) ||
                        PersonalLearningStore.exists(app, language)
                // A language with none of the three stores on disk takes no hold, so it cannot
                // delay the Gate.
                if (!hasData && !BlockedWordStore.exists(app, language)) continue
                val store = BlockedWordStore.get(app, language)
                // The hold is taken before the asynchronous call so the Gate cannot finish before
                // this language reports.
                val finish = gate.hold()
                store.whenLoaded {
                    // A failed load still lets the chain finish with an empty blocked list, but
                    // held forces a null result.
                    if (!store.ready) held = true
                    val blocked = if (store.ready) store.words.sorted() else emptyList()
                    // Only blocked words exist, so no journal or personal store is opened. With
                    // only LEARNED chosen, such a language contributes nothing.
                    if (!hasData) {
                        if (Part.WORDS in parts && blocked.isNotEmpty()) {
                            words.add(KeyboardCopy.Words(language.code, emptyList(), blocked))
                        }
                        finish()
                        return@whenLoaded
                    }
                    val journal = JournalLearningStore.get(app, language)
                    journal.whenReady {
                        val pairs = journal.entries()
                        // Added words come from the journal's own entries; their spellings are
                        // looked up per word and may be null.
                        val addedWords = AddedWords.words(pairs)
                        val spellings = WordSpellingStore.get(app, language).spellings
                        if (Part.WORDS in parts) {
                            words.add(
                                KeyboardCopy.Words(
                                    language.code,
                                    addedWords.map { KeyboardCopy.Added(it, spellings[it]) },
                                    blocked,
                                ),
                            )
                        }
                        // Without LEARNED, the personal store is never opened for this language.
                        if (Part.LEARNED !in parts) {
                            finish()
                            return@whenReady
                        }
                        // Spellings of added words travel with the words themselves, not here.
                        val protected = addedWords.toHashSet()
                        val statistics = pairs.filter { it.first != AddedWords.CONTEXT }
                            .map { KeyboardCopy.Pair(it.first, it.second, it.third) }
                        // Example: spellings for a and b with a among the added words exports only
                        // b here.
                        val protectedSpellings = spellings
                            .filterKeys { it !in protected }
                            .map { KeyboardCopy.Spelling(it.key, it.value) }
                        val personal = PersonalLearningStore.get(app, language)
                        // The learned entry is added even when empty and filtered out at
                        // completion. finish runs only after the personal store answers.
                        personal.whenReady {
                            val contexts = personal.entries().map {
                                KeyboardCopy.Context(it.context, it.word, it.observations, it.explicitObservations, it.lastObserved)
                            }
                            learned.add(KeyboardCopy.LearnedLanguage(language.code, statistics, contexts, protectedSpellings))
                            finish()
                        }
                    }
                }
            }
        }
        // If this store does not answer before the deadline, the Gate times out and the export is
        // null.
        if (Part.SAVED in parts) {
            val finish = gate.hold()
            SavedTextStore.open(app) {
                // Each saved text is paired with its entry in codes, which may be null.
                saved = it.items.map { entry -> KeyboardCopy.Saved(entry, it.codes[entry]) }
                finish()
            }
        }
        // Remembered sites belong to the LEARNED part.
        if (Part.LEARNED in parts) {
            val finish = gate.hold()
            DomainStore.open(app) {
                sites = it.entries.map { row -> KeyboardCopy.Site(row.host, row.count, row.day) }
                finish()
            }
        }
        // Drops the Gate's initial count of one. If no hold was taken, done runs synchronously
        // here.
        gate.release() // every synchronous branch above is already counted before release
    }

    /** Per-section result of an import. */
    data class Applied(
        val settings: Int = 0,
        val added: Int = 0,
        val blocked: Int = 0,
        val saved: Int = 0,
        val pairs: Int = 0,
        val sites: Int = 0,
        /** Some requested part did not finish. */
        val incomplete: Boolean = false,
    )

    /**
     * Merges the chosen parts of [copy] into the keyboard's stores. The result is published once
     * every store has finished; a timeout is reported as an incomplete import.
     */
    fun apply(
        context: Context,
        copy: KeyboardCopy,
        parts: Set<Part>,
        done: (Applied) -> Unit,
    ) {
        check(Looper.myLooper() == Looper.getMainLooper())
        val app = context.applicationContext
        /**
         * Reassigned by each callback as an immutable copy, so counts from all languages
         * accumulate.
         */
        var applied = Applied()
        /**
         * done always bumps the learned generation and flags a timed-out import as incomplete.
         * Stores still running after a timeout keep writing; only the reported result is fixed.
         */
        val gate = Gate(
            late = { KeyboardSettings.bumpLearnedGeneration(app) },
            done = { complete ->
            // The keyboard is woken again if the last store finishes after the deadline.
            KeyboardSettings.bumpLearnedGeneration(app)
            done(if (complete) applied else applied.copy(incomplete = true))
        },
        )
        /**
         * Settings and tones are applied synchronously, before any hold is taken.
         */
        copy.settings?.takeIf { Part.SETTINGS in parts }?.let { section ->
            val count = KeyboardSettings.applyPortable(app, section.values)
            applied = applied.copy(settings = count)
            val emoji = PreferenceEmojiStore(app)
            // The range is inclusive of TONE_COUNT; an absent or out-of-range default keeps the
            // current one.
            val defaultTone = section.defaultTone?.takeIf { it in 0..EmojiInventory.TONE_COUNT } ?: emoji.defaultTone()
            val existing = emoji.tones()
            // existing is a snapshot, so its size does not grow during the loop. Example: a store
            // with 512 tones only updates bases it already has.
            section.tones.asSequence().filter { it.tone in 0..EmojiInventory.TONE_COUNT && plainEmoji(it.base) }
                .filter { it.base in existing || existing.size < MAX_TONES }.take(MAX_TONES)
                .forEach { emoji.setTone(it.base, it.tone, defaultTone) }
        }
        /**
         * The languages of both sections are merged in first-seen order, so each language is
         * handled once even if it appears in both.
         */
        val languages = LinkedHashSet<String>()
        if (Part.WORDS in parts) copy.words.orEmpty().forEach { languages.add(it.language) }
        if (Part.LEARNED in parts) copy.learned?.languages.orEmpty().forEach { languages.add(it.language) }
        for (code in languages) {
            // Unknown codes and profiles without words are skipped without taking a hold.
            val profile = LanguageProfile.of(code)?.takeIf { it.words } ?: continue
            val words = copy.words.orEmpty().firstOrNull { it.language == code }
                ?.takeIf { Part.WORDS in parts }
            val learned = copy.learned?.languages.orEmpty().firstOrNull { it.language == code }
                ?.takeIf { Part.LEARNED in parts }
            // One hold per language; every path below releases it exactly once.
            val completeLanguage = gate.hold()
            val blocked = BlockedWordStore.get(app, profile)
            blocked.whenLoaded {
                // A blocked store that failed to load skips all of this language's words and
                // learned data.
                if (!blocked.ready) {
                    applied = applied.copy(incomplete = true)
                    completeLanguage()
                    return@whenLoaded
                }
                // A null count marks the import incomplete, but added words and learned data are
                // still merged.
                blocked.addAll(words?.blocked.orEmpty()) { count ->
                    applied = if (count == null) {
                        applied.copy(incomplete = true)
                    } else {
                        applied.copy(blocked = applied.blocked + count)
                    }
                    // Taken after the merge, so the imported blocked words also filter this copy's
                    // added and learned words.
                    val blockedSnapshot = blocked.words
                    val store = JournalLearningStore.get(app, profile)
                    store.whenReady {
                        if (words != null) {
                            // The display form is passed when present, else the word; entries
                            // matching a blocked word are rejected.
                            val stamped = AddedWords.addAll(store, words.added.map { it.display ?: it.word }, profile) {
                                BlockedWords.contains(blockedSnapshot, it)
                            }
                            applied = applied.copy(added = applied.added + stamped.added.size)
                            // Spellings are written only for words this import actually added,
                            // with the old-word set read back from the store after the addition.
                            if (stamped.added.isNotEmpty()) {
                                val oldWords = AddedWords.words(store.entries()).toHashSet()
                                WordSpellingStore.get(app, profile).changeAll(
                                    stamped.added.map { (word, display) -> word to WordSpellings.added(display) },
                                ) { it in oldWords }
                            }
                        }
                        if (learned == null) {
                            completeLanguage()
                            return@whenReady
                        }
                        // Keys pair the word with the priorLetter flag, so the two checks of a
                        // word are cached separately.
                        val allowedCache = HashMap<Pair<String, Boolean>, Boolean>()
                        // Memoised so words repeated across pairs, spellings and contexts are
                        // checked once per flag value.
                        fun allowed(word: String, priorLetter: Boolean): Boolean =
                            allowedCache.getOrPut(word to priorLetter) {
                                KeyboardCopy.learnedWord(word, profile, priorLetter) &&
                                    !BlockedWords.contains(blockedSnapshot, word)
                            }
                        // Counts outside 1..100 are dropped, and START as previous skips its own
                        // check. Example: (START, hello, 3) is kept when hello passes with
                        // priorLetter true.
                        val statistics = learned.pairs.filter {
                            it.count in 1..100 && allowed(it.next, true) &&
                                (it.previous == AdaptiveNgramModel.START || allowed(it.previous, false))
                        }.take(MAX_PAIRS)
                        store.merge(statistics.map { Triple(it.previous, it.next, it.count) })
                        applied = applied.copy(pairs = applied.pairs + statistics.size)
                        // Read after the merge, so words added above count as added.
                        val allAdded = AddedWords.words(store.entries()).toHashSet()
                        val spellingStore = WordSpellingStore.get(app, profile)
                        val spellings = spellingStore.spellings
                        // New spellings are limited to the free room below MAX_WORDS; a store
                        // already at or over the limit takes none.
                        spellingStore.changeAll(
                            learned.spellings.asSequence()
                                // An imported casing never replaces an existing one.
                                .filter { it.word !in spellings && AdaptiveNgramModel.normalize(it.display) == it.word && allowed(it.word, false) }
                                .take((WordSpellings.MAX_WORDS - spellings.size).coerceAtLeast(0))
                                .map { it.word to WordSpellings.added(it.display) }.toList(),
                        ) { it in allAdded }
                        val personal = PersonalLearningStore.get(app, profile)
                        // A context row is kept only when its word and every context word pass. At
                        // most MAX_ENTRIES rows reach merge.
                        personal.whenReady {
                            personal.merge(
                                learned.contexts.asSequence()
                                    .filter { allowed(it.word, true) && it.context.all { context -> allowed(context, false) } }
                                    .take(PersonalLearningCodec.MAX_ENTRIES)
                                    .map { PersonalLearningState.Entry(it.context, it.word, it.observations, it.explicit, it.observed) }
                                    .toList(),
                            )
                            // The language is released only after the personal merge, the last
                            // step of its chain.
                            completeLanguage()
                        }
                    }
                }
            }
        }
        /**
         * The saved count is whatever the store's merge reports.
         */
        copy.saved?.takeIf { Part.SAVED in parts }?.let { section ->
            val save = gate.hold()
            SavedTextStore.open(app) { store ->
                applied = applied.copy(
                    saved = store.merge(section.map { SavedTexts.Entry(it.text, it.code) }),
                )
                save()
            }
        }
        copy.learned?.takeIf { Part.LEARNED in parts }?.let { section ->
            val emoji = PreferenceEmojiStore(app)
            // Existing recent emoji stay first, then valid imported ones; duplicates are removed
            // and the list is capped. Example: 30 existing plus 5 new keeps only 2 new.
            val imported = (emoji.recent() + section.emoji.filter(::plainEmoji)).distinct()
                .take(MAX_EMOJI_UNITS)
            // The store is written only when the list actually changed.
            if (imported != emoji.recent()) emoji.setRecent(imported)
            // With domain remembering off, sites are ignored and no hold is taken.
            if (KeyboardSettings.rememberDomains(app) && section.sites.isNotEmpty()) {
                val completeDomains = gate.hold()
                DomainStore.open(app) { domains ->
                    val today = Math.floorDiv(System.currentTimeMillis(), 86_400_000L)
                    val count = domains.merge(
                        section.sites.map { RememberedDomains.Entry(it.host, it.count, it.day) },
                        today, DomainStore.tlds,
                    )
                    applied = applied.copy(sites = count)
                    completeDomains()
                }
            }
        }
        gate.release()
    }

    /**
     * Rejects any character below U+200D, so all ASCII fails, plus letters, digits, whitespace and
     * controls. A surrogate pair such as 😀 passes as two high code units.
     */
    private fun plainEmoji(value: String): Boolean =
        value.isNotEmpty() && value.length <= MAX_EMOJI_UNITS &&
            value.none { character ->
                character.code < 0x200D ||
                    character.isLetterOrDigit() || character.isWhitespace() || character.isISOControl()
            }

    /**
     * Collects the chosen parts and writes them to [target] on a background thread. If anything
     * fails, the document is deleted. [done] runs on the main thread.
     */
    fun save(
        context: Context,
        target: Uri,
        parts: Set<Part>,
        made: String,
        done: (Boolean) -> Unit,
    ) {
        val app = context.applicationContext
        val result = Handler(Looper.getMainLooper())
        // done from collect gets null on timeout or when a blocked store failed, and saveAsync
        // then deletes the document.
        collect(app, parts, made) { copy ->
            Thread({ saveAsync(copy, app, target, result, done) }, "localtype-copy").start()
        }
    }

    private fun saveAsync(
        copy: KeyboardCopy?,
        context: Context,
        target: Uri,
        result: Handler,
        done: (Boolean) -> Unit,
    ) {
        // Exceptions from encode or write count as failure, the same as a null copy.
        val exported = copy != null && runCatching {
            write(context, target, KeyboardCopy.encode(copy))
        }.getOrDefault(false)
        if (!exported) discard(context, target)
        result.post { done(exported) }
    }

    /** Removes a document selected for a now-aborted export. */
    fun discard(context: Context, target: Uri) {
        // Errors from the provider are swallowed; the result of the deletion is not reported.
        runCatching { DocumentsContract.deleteDocument(context.contentResolver, target) }
    }

    /**
     * Writes [text] to the document, opened with truncation ("wt", or "w" if that mode fails).
     * Returns false on any failure.
     */
    fun write(context: Context, target: Uri, text: String): Boolean = runCatching {
        val resolver = context.contentResolver
        // Only a thrown exception triggers the "w" retry; a null stream is passed on.
        val stream = runCatching { resolver.openOutputStream(target, "wt") }
            .getOrElse { resolver.openOutputStream(target, "w") }
        // use closes the stream; the result is true only when a stream was opened and written.
        stream?.use { it.write(text.toByteArray(Charsets.UTF_8)) } != null
    }.getOrDefault(false)

    /** Reads at most the import cap; a provider failure is not reported as an invalid copy. */
    fun read(context: Context, source: Uri): KeyboardCopy.Read? {
        // Any provider exception gives null. The returns inside the lambda leave read itself with
        // NotACopy or Damaged.
        val bytes = runCatching {
            context.contentResolver.openInputStream(source)?.use { stream ->
                val out = ByteArrayOutputStream()
                val buffer = ByteArray(16 * 1024)
                var prefixed = false
                while (true) {
                    val read = stream.read(buffer)
                    if (read < 0) break
                    out.write(buffer, 0, read)
                    // Checked once, on everything buffered so far, as soon as at least
                    // PREFIX_BYTES are in.
                    if (!prefixed && out.size() >= PREFIX_BYTES) {
                        if (!startsLikeACopy(out.toByteArray())) return KeyboardCopy.Read.NotACopy
                        prefixed = true
                    }
                    // Stop as soon as the 32 MiB cap is exceeded.
                    if (out.size() > KeyboardCopy.MAX_BYTES) return KeyboardCopy.Read.Damaged
                }
                out.toByteArray()
            }
        }.getOrNull() ?: return null
        // Running out of memory while decoding counts as a damaged file.
        return try {
            decode(bytes)
        } catch (_: OutOfMemoryError) {
            KeyboardCopy.Read.Damaged
        }
    }

    /** Checks for the copy marker, after an optional UTF-8 byte order mark. */
    private fun startsLikeACopy(bytes: ByteArray): Boolean {
        // A leading EF BB BF sequence is the UTF-8 byte order mark and shifts the marker by three
        // bytes.
        val bom = bytes.size >= 3 && bytes[0] == 0xEF.toByte() &&
            bytes[1] == 0xBB.toByte() && bytes[2] == 0xBF.toByte()
        val marker = "localtype-copy".toByteArray(Charsets.US_ASCII)
        val offset = if (bom) 3 else 0
        // Too few bytes after the mark cannot hold the marker.
        if (bytes.size - offset < marker.size) return false
        return marker.indices.all { bytes[offset + it] == marker[it] }
    }

    internal fun decode(bytes: ByteArray): KeyboardCopy.Read {
        // Malformed UTF-8 is reported rather than replaced, so such a file is not a copy.
        val text = try {
            Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes)).toString()
        } catch (_: CharacterCodingException) {
            return KeyboardCopy.Read.NotACopy
        }
        // The decoded byte order mark is a single U+FEFF, stripped before parsing.
        return KeyboardCopy.decode(text.removePrefix("\uFEFF"))
    }

    /** The parts of a copy that can be chosen. */
    enum class Part { SETTINGS, WORDS, SAVED, LEARNED }

    /**
     * Calls [done] exactly once: with true when every hold is released, or with false after
     * [LIMIT_MS]. [late] runs when the last release comes after the timeout.
     */
    private class Gate(
        private val late: () -> Unit = {},
        private val done: (Boolean) -> Unit,
    ) {
        // Starts at one, so holds released while others are still being taken cannot finish the
        // Gate early; the owner's release removes this count.
        private var open = 1
        private var finished = false
        private val handler = Handler(Looper.getMainLooper())
        private val timeout = Runnable { finish(false) }

        // The deadline clock starts when the Gate is built, not at the first hold.
        init { handler.postDelayed(timeout, LIMIT_MS) }

        // Each hold must be paired with one call of the returned function.
        fun hold(): () -> Unit {
            open++
            return ::release
        }

        fun release() {
            if (--open > 0) return
            // After a timeout, done has already run, so the last release calls late instead.
            if (finished) late() else finish(true)
        }

        // The finished flag keeps done to a single call; removeCallbacks cancels the pending
        // timeout on normal completion.
        private fun finish(complete: Boolean) {
            if (finished) return
            finished = true
            handler.removeCallbacks(timeout)
            done(complete)
        }
    }
}
