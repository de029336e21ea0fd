package dev.localtype.keyboard

import android.app.SearchManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.inputmethodservice.InputMethodService
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import android.view.inputmethod.ExtractedTextRequest
import java.util.Locale

/**
 * Read-aloud, case change, link cleaning, word counting, web search, send-to-app,
 * offline voice selection, private mode and saved-text panel tools of the input
 * method service.
 */
class LocalTypeInputMethodService : InputMethodService(),
    KeyboardView.Listener {
    private val handler = Handler(Looper.getMainLooper())
    private var fieldIdentity: String? = null
    private var privateField: String? = null
    private var privateNow = false
    private var logAllowed = false
    private var learningAllowed = false
    private var pendingPeriod: DomainTyping.Pending? = null
    private var pendingPeriodPersonalContext: List<String>? = null
    private var lastAutocorrect: AutoCorrection? = null
    private lateinit var personalLearning: PersonalLearningCoordinator
    private var personalWordOwned = false
    private val typedRun = TypedRun()
    private val loggedFieldGate = LoggedFieldGate()
    private val recentCopies = RecentCopies()
    private var savedTexts: SavedTexts? = null
    private var savedPanel: SavedTextPanel? = null
    private var speech: TextToSpeech? = null
    private var speechReady = false
    private var speechPending: String? = null
    private var destroyed = false
    private var panel: KeyboardPanel? = null

    // Reads the selection, or else the last sentence before the cursor, aloud
    // with the system's text-to-speech engine.
    private fun readAloud() {
        val connection = currentInputConnection ?: return
        val selected = connection.getSelectedText(0)?.toString()?.takeIf(String::isNotBlank)
        // Only the last 1000 characters before the cursor are searched for a sentence.
        val spoken = selected ?: ToolText.lastSentence(connection.getTextBeforeCursor(1000, 0)?.toString().orEmpty())
        if (spoken.isBlank()) {
            showGestureNotice(getString(R.string.tool_read_nothing))
            return
        }
        // Text longer than the engine accepts is refused up front, not cut.
        if (!ReadAloud.fits(spoken, TextToSpeech.getMaxSpeechInputLength())) {
            showGestureNotice(getString(R.string.tool_read_too_long))
            return
        }
        val engine = speech
        if (engine != null && speechReady) {
            speak(engine, spoken)
            return
        }
        // Only the latest request is kept; text asked for while the engine starts replaces any
        // earlier pending text.
        speechPending = spoken
        if (engine != null) {
            // The engine is still starting; the pending text is spoken once it
            // is ready.
            return
        }
        // The start callback is posted to the main-looper handler, so speech, speechReady and
        // speechPending are only changed on the main thread.
        speech = TextToSpeech(this) { status ->
            handler.post {
                // The engine can outlive the service; once it is destroyed, a late start result
                // must neither speak nor show a notice.
                if (destroyed) return@post
                speechReady = status == TextToSpeech.SUCCESS
                val pending = speechPending
                // Cleared before speaking, so a pending text is spoken at most once.
                speechPending = null
                val started = speech
                if (speechReady && started != null) {
                    pending?.let { speak(started, it) }
                } else {
                    // The engine failed to start: release it and report.
                    started?.shutdown()
                    // Cleared so the next request creates a fresh engine instead of waiting on a
                    // failed one.
                    speech = null
                    showGestureNotice(getString(R.string.tool_read_unavailable))
                }
            }
        }
    }

    // Cycles the case of the selection and keeps the changed text selected.
    private fun changeCase() {
        val connection = currentInputConnection ?: return
        // Pending keys are flushed first so the selection read below is current.
        drainPendingKeys()
        val snapshot = editorSnapshot()
        val selected = connection.getSelectedText(0)?.toString()
        val range = snapshot?.selection?.let {
            ToolText.caseRange(it.start, it.end, selected?.length ?: 0)
        }
        if (selected.isNullOrEmpty() || range == null) {
            showGestureNotice(getString(R.string.tool_case_select))
            return
        }
        val altered = ToolText.inCase(selected, ToolText.nextCase(selected))
        // An unchanged result leaves the editor and the pending typing state untouched.
        if (altered == selected) return
        // The text under these states has been replaced, so a pending period and the last
        // autocorrection no longer apply to it.
        pendingPeriod = null
        pendingPeriodPersonalContext = emptyList()
        markEdit()
        caretLeftOwnPosition()
        lastAutocorrect = null
        // The batch makes the replacement and the reselection reach the editor as one change.
        connection.beginBatchEdit()
        // Reported when the editor refuses the new text or the selection.
        val kept = connection.commitText(altered, 1) &&
            connection.setSelection(range.first, range.first + altered.length)
        connection.endBatchEdit()
        if (!kept) {
            showGestureNotice(getString(R.string.tool_history_refused))
        }
        scheduleRefresh()
    }

    // Cleans the links in the selection, or offers a cleaned form of the link
    // before the cursor when nothing is selected.
    private fun cleanLinksTool() {
        val connection = currentInputConnection ?: return
        drainPendingKeys()
        val selected = connection.getSelectedText(0)?.toString()
        if (!selected.isNullOrEmpty()) {
            // A different instance from clean means it found something to remove.
            if (selected.length <= 100000 && LinkCleaner.clean(selected) !== selected) {
                insertPasted(selected, true)
                return
            }
            showGestureNotice(getString(R.string.tool_clean_links_none))
            return
        }
        val context = currentContext()
        val offer = linkOffer(context)
        if (offer == null) {
            showGestureNotice(
                getString(if (Expansions.run(context).contains("://")) {
                    R.string.tool_clean_links_none
                } else {
                    R.string.tool_clean_links_where
                }),
            )
            return
        }
        takeExpansion(offer)
    }

    // Inserts the given date text, adjusted to the character after the cursor.
    private fun insertDated(text: String) {
        val connection = currentInputConnection
        // With no connection, after is null and the text is inserted without adjustment to a
        // following character.
        val after = connection?.getTextAfterCursor(1, 0)
        insertFromPanel(ToolText.inserted(text, after?.toString()))
    }

    private fun countWords() {
        val connection = currentInputConnection ?: return
        val selected = connection.getSelectedText(0)?.toString()?.takeIf { it.isNotEmpty() }
        var complete = true
        val whole = selected ?: run {
            // The whole document is used only when the editor hands it over
            // completely and below the 100000 character limit.
            val extracted = connection.getExtractedText(
                ExtractedTextRequest().apply { hintMaxChars = 100000 },
                0,
            )
            val extractedText = extracted?.text?.toString()
            if (
                extracted != null &&
                extractedText != null &&
                extracted.partialStartOffset < 0 &&
                extracted.startOffset == 0 &&
                extractedText.length < 100000
            ) {
                extractedText
            } else {
                // Otherwise the text around the cursor is counted and the
                // result is reported as partial.
                val before = connection.getTextBeforeCursor(100000, 0)?.toString()
                val after = connection.getTextAfterCursor(100000, 0)?.toString()
                // Both sides must be returned and together stay under the limit, otherwise no
                // count is shown.
                if (before != null && after != null && before.length + after.length < 100000) {
                    // Text read around the cursor may not be the whole document, so the result is
                    // marked partial.
                    complete = false
                    before + after
                } else {
                    showGestureNotice(getString(R.string.tool_count_too_long))
                    return
                }
            }
        }
        val counted = ToolText.countWithin(whole)
        // A null result from countWithin is reported as text too long.
        if (counted == null) {
            showGestureNotice(getString(R.string.tool_count_too_long))
            return
        }
        val (words, characters) = counted
        showGestureNotice(
            getString(
                if (complete) {
                    R.string.tool_count_result
                } else {
                    R.string.tool_count_partial
                },
                words,
                characters,
            ),
        )
    }

    // The text the search tool looks up: the trimmed selection, otherwise the
    // word at the caret.
    private fun searchQuery(): String {
        val connection = currentInputConnection ?: return ""
        connection.getSelectedText(0)?.toString()?.trim()?.takeIf(String::isNotEmpty)?.let {
            // Selected queries are cut to 200 characters.
            return it.take(200)
        }
        return ToolText.wordAt(
            connection.getTextBeforeCursor(64, 0)?.toString().orEmpty(),
            connection.getTextAfterCursor(64, 0)?.toString().orEmpty(),
        )
    }

    // Hands the query to the system's web-search handler; no URL is built here.
    // A phone with no handler gets a notice.
    private fun searchWeb() {
        val query = searchQuery()
        if (query.isEmpty()) {
            showGestureNotice(getString(R.string.tool_search_nothing))
            return
        }
        val intent = Intent(Intent.ACTION_WEB_SEARCH)
            .putExtra(SearchManager.QUERY, query)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            showGestureNotice(getString(R.string.tool_search_no_app))
        }
    }

    // Hands the selection, or the last sentence before the cursor, read-only to
    // an app the user picks in the chooser.
    private fun sendToApp() {
        val connection = currentInputConnection ?: return
        val selected = connection.getSelectedText(0)?.toString()?.takeIf(String::isNotBlank)
        val sent = (
            selected
                ?: ToolText.lastSentence(connection.getTextBeforeCursor(1000, 0)?.toString().orEmpty())
            ).take(5000)
        if (sent.isBlank()) {
            showGestureNotice(getString(R.string.tool_send_nothing))
            return
        }
        val query = Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain")
            .putExtra(Intent.EXTRA_PROCESS_TEXT, sent)
            .putExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, true)
        // Checked first so a phone with no text-processing app gets a notice instead of an empty
        // chooser.
        if (packageManager.queryIntentActivities(query, 0).isEmpty()) {
            showGestureNotice(getString(R.string.tool_send_no_app))
            return
        }
        val chooser = Intent.createChooser(query, getString(R.string.tool_send_title))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            startActivity(chooser)
        } catch (_: ActivityNotFoundException) {
            // Reported the same way as finding no app at all.
            showGestureNotice(getString(R.string.tool_send_no_app))
        }
    }

    private fun speak(
        engine: TextToSpeech,
        text: String,
    ) {
        // Speaks only with the voice offlineVoice picks; without one nothing
        // is read.
        val voice = offlineVoice(engine)
        if (voice == null || engine.setVoice(voice) != TextToSpeech.SUCCESS) {
            showGestureNotice(getString(R.string.tool_read_no_offline_voice))
            return
        }
        // QUEUE_FLUSH drops anything still being read, so each request replaces the previous one.
        if (engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, "localtype-read-aloud") !=
            TextToSpeech.SUCCESS
        ) {
            showGestureNotice(getString(R.string.tool_read_failed))
            return
        }
        showGestureNotice(getString(R.string.tool_reading))
    }

    // Finds the engine voice that ReadAloud.choose picks, describing each voice
    // by whether it works offline and whether it is installed.
    private fun offlineVoice(engine: TextToSpeech): Voice? {
        val voices = try {
            // A failing engine is treated as having no voices, so speak shows the no-offline-voice
            // notice.
            engine.voices?.toList() ?: emptyList()
        } catch (_: RuntimeException) {
            emptyList()
        }
        val defaultVoice = try {
            engine.defaultVoice
        } catch (_: RuntimeException) {
            null
        }
        val chosen = ReadAloud.choose(
            voices.mapNotNull { voice ->
                voice.locale?.let {
                    ReadAloud.VoiceOption(
                        voice.name,
                        it,
                        !voice.isNetworkConnectionRequired,
                        voice.features?.contains("notInstalled") != true,
                        voice.quality,
                    )
                }
            },
            // Preferred locales: the keyboard's language, the default voice's,
            // then the system's.
            listOfNotNull(
                Locale.forLanguageTag(speechLanguage()),
                defaultVoice?.locale,
                Locale.getDefault(),
            ),
            defaultVoice?.name,
        )
        // The chosen option is mapped back to the engine voice by name; with duplicate names the
        // first one wins.
        return chosen?.name?.let { name -> voices.firstOrNull { it.name == name } }
    }

    // Stops learning and prediction logging for the current field.
    private fun privateForNow() {
        if (privateNow) {
            showGestureNotice(getString(R.string.tool_private_already))
            return
        }
        privateNow = true
        // Remembers which field private mode was turned on for.
        privateField = fieldIdentity
        learningAllowed = false
        personalLearning.reset(PersonalContextTrace.ResetReason.FIELD)
        personalWordOwned = false
        typedRun.reset()
        loggedFieldGate.finish()
        // The prediction log field is ended only when it was open, so it is never ended twice.
        if (logAllowed) {
            PredictionLog.endField()
            logAllowed = false
        }
        showGestureNotice(getString(R.string.tool_private_on))
        scheduleRefresh()
    }

    private fun renderSavedPanel() {
        if (panel != KeyboardPanel.SAVED) return
        val saved = savedTexts
        // Elapsed realtime is used so the age of recent copies does not depend on the wall clock.
        val recent = recentCopies.items(SystemClock.elapsedRealtime())
        savedPanel?.show(
            saved?.items.orEmpty(),
            saved?.unsaved(recent) ?: recent,
            saved?.lastChange,
        )
    }
}
