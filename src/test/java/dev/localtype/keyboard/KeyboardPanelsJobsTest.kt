/*
 * Drives the keyboard's panels and tools end to end through a lazily built KeyboardHarness: emoji,
 * clipboard and image paste, saved texts, text effects and symbols, the tools row, hand-off to
 * other apps, dictation, contacts, password suggestions and the on-device model. The helpers find
 * shown views by description or text and touch them through their window. They then settle the
 * main looper and worker threads, so each assertion sees finished work. The system parts the
 * keyboard talks to are set up through Robolectric shadows, a contacts provider class, a
 * reflective clipboard timestamp and a replaced privileged-operations target. Several tests do
 * that setup before their first use of k, which starts the service.
 */
package dev.localtype.keyboard

import android.Manifest
import android.app.Application
import android.app.SearchManager
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.inputmethodservice.InputMethodService
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Data
import android.provider.Settings
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InlineSuggestion
import android.view.inputmethod.InlineSuggestionInfo
import android.view.inputmethod.InlineSuggestionsResponse
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodManager
import android.view.inputmethod.InputMethodSubtype
import com.android.internal.infra.AndroidFuture
import com.android.internal.inputmethod.IInputMethodPrivilegedOperations
import com.android.internal.inputmethod.InputMethodPrivilegedOperations
import com.android.internal.view.inline.IInlineContentProvider
import dev.localtype.modelkit.GemmaModelFiles
import dev.localtype.modelkit.bindModelService
import java.io.File
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowInputMethodManager
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

/** Keyboard jobs 5 to 11, through the service as the harness joins it to a field. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // Paint.hasGlyph answers only with real fonts
class KeyboardPanelsJobsTest {
    /**
     * Lazy, so a test can change settings, shadows or providers first; the first use of k starts
     * the service and binds it to the field.
     */
    private val k by lazy { KeyboardHarness() }

    /**
     * Resolves through the service's resources, passing format arguments for strings such as
     * saved_text_save.
     */
    private fun string(id: Int, vararg args: Any): String = k.service.getString(id, *args)

    private fun view(name: String): View? = k.view(name)
    /**
     * Unlike the harness's tap, this searches only the keyboard's windows and skips EditTexts,
     * because it goes through view.
     */
    private fun tap(name: String) = k.touch(view(name) ?: error("nothing shows $name"))
    private fun tool(name: String) = k.tool(name)

    /** Back to the keys: the tools handle leaves a panel for the tools row, which it then closes. */
    private fun closePanel() = listOf(R.string.tools_handle_close_panel, R.string.tools_title).forEach { tap(string(it)) }

    /** Copies [clip] as the system does, stamped with the wall clock (Robolectric stamps it with the uptime). */
    private fun copy(clip: ClipData) {
        // The service's own clipboard manager, so the clip lands where the keyboard reads it.
        val clipboard = k.service.getSystemService(ClipboardManager::class.java)
        clipboard.setPrimaryClip(clip)
        // Reached by reflection because the timestamp setter isn't public API, and applied to the
        // description the clipboard returns.
        ClipDescription::class.java.getMethod("setTimestamp", Long::class.java).invoke(clipboard.primaryClipDescription, System.currentTimeMillis())
        // Settles so any work the new clip starts, on the main looper or worker threads, is done
        // before the test goes on.
        k.settle()
    }

    /**
     * Presses, lets 800 ms of looper time pass, then releases; unlike touch, it doesn't first
     * scroll the view into sight.
     */
    private fun hold(view: View) {
        val at = IntArray(2).also(view::getLocationInWindow)
        val x = at[0] + view.width / 2f
        val y = at[1] + view.height / 2f
        val down = SystemClock.uptimeMillis()
        view.rootView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
        k.settle(800)
        // The up event's time is down + 800, matching the looper time the settle let pass.
        view.rootView.dispatchTouchEvent(MotionEvent.obtain(down, down + 800, MotionEvent.ACTION_UP, x, y, 0))
        k.settle(30)
    }

    @Test
    fun emojiPanelSearchTonesRecentAndSuggestions() {
        // Opens the emoji panel from the tools, so the taps that follow land on emoji and panel
        // tabs.
        tool(string(R.string.emoji_panel))
        tap("grinning face")
        tap(string(R.string.emoji_search))
        k.type("thumbs")
        // Holding thumbs up for 800 ms opens its skin-tone choices, from which the medium tone is
        // picked.
        hold(view("thumbs up")!!)
        tap("thumbs up, medium skin tone")
        // The typed thumbs went to the search box and not the field, so only the two emoji reach
        // the text.
        assertEquals("😀👍🏽", k.text)
        // Enter is sent with the panel still open; the text checked at the end holds no newline.
        k.tapKey(KeyAction.Enter)
        tap(string(R.string.emoji_recent))
        // The recent tab lists the toned emoji just used.
        assertTrue(view("thumbs up, medium skin tone") != null)
        closePanel()
        // After the panel closes, typing pizza brings a 🍕 suggestion, and tapping it replaces the
        // word and adds a space.
        k.type(" pizza")
        tap("🍕")
        assertEquals("😀👍🏽 🍕 ", k.text)
    }

    @Test
    fun copiesPasteWithCleanLinksUndoAndCleanImages() {
        // A link whose query carries utm_source, copied as plain text.
        copy(ClipData.newPlainText("", "https://example.com/a?utm_source=x"))
        // The clean-paste chip pastes the link without the query, ending at /a.
        tap(string(R.string.paste_clean_description))
        assertEquals("https://example.com/a", k.text)
        // Undo replaces the cleaned paste with the link as it was copied.
        tap(string(R.string.correction_undo))
        assertEquals("https://example.com/a?utm_source=x", k.text)
        tool(string(R.string.tool_clipboard))
        // The clip tapped in the clipboard panel is appended without its query, so a paste from
        // the panel is cleaned as well.
        tap("https://example.com/a?utm_source=x")
        assertEquals("https://example.com/a?utm_source=xhttps://example.com/a", k.text)

        closePanel()
        val received = mutableListOf<ByteArray>()
        // The field accepts images, reads each pasted item's bytes back through its Uri and
        // returns null to show it consumed the whole payload.
        k.editText.setOnReceiveContentListener(arrayOf("image/*")) { _, payload ->
            received += k.service.contentResolver.openInputStream(payload.clip.getItemAt(0).uri)!!.readBytes(); null
        }
        k.editText.setText("")
        // Input restarts after the text is cleared, so the keyboard reads the field's new image
        // support.
        k.start()
        // An SOS segment of length 2, two bytes of data and EOI.
        val picture = byteArrayOf(0xFF.toByte(), 0xDA.toByte(), 0, 2, 0x12, 0x34, 0xFF.toByte(), 0xD9.toByte())
        val photo = File(k.service.filesDir, "photo.jpg").apply {
            // SOI, then a COM segment of length 8 (2 + six bytes of text), then the picture.
            writeBytes(byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 0xFE.toByte(), 0, 8) + "secret".toByteArray() + picture)
        }
        copy(ClipData(ClipDescription("photo", arrayOf("image/jpeg")), ClipData.Item(Uri.fromFile(photo))))
        tap(string(R.string.paste_image_description))
        // Waits up to 5 s, because the paste reaches the field from a worker thread.
        k.settleUntil { received.isNotEmpty() }
        // The received bytes are SOI followed by the picture unchanged, so the comment segment was
        // dropped.
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()) + picture.toList(), received.single().toList())
        // The strip reports that the image was pasted cleaned.
        assertTrue(view(string(R.string.image_pasted_clean)) != null)
    }

    @Test
    fun anImageThatCannotBeCleanedIsNotPastedAndGuardedImagesAreNotOffered() {
        val received = mutableListOf<Any>()
        k.editText.setOnReceiveContentListener(arrayOf("image/*")) { _, payload -> received += payload; null }
        k.start()
        // Plain text under a .png name and typed image/png, which strip can't parse.
        val notAPhoto = File(k.service.filesDir, "photo.png").apply { writeText("not a photo") }
        copy(ClipData(ClipDescription("photo", arrayOf("image/png")), ClipData.Item(Uri.fromFile(notAPhoto))))
        tap(string(R.string.paste_image_description))
        // Nothing reaches the field, and the strip says the image was not cleaned.
        assertTrue(view(string(R.string.image_not_cleaned)) != null && received.isEmpty())

        assertEquals(ImagePasteRules.Offer.PRIVATE, ImagePasteRules.offer(listOf("image/png"), arrayOf("text/*"), false, false, true))
        assertEquals(ImagePasteRules.Offer.NOT_TAKEN, ImagePasteRules.offer(listOf("text/plain", "IMAGE/PNG"), arrayOf("text/*"), false, false, false))
        assertEquals("image/png", ImagePasteRules.commitType(listOf("text/plain", "image/png"), arrayOf("image/*")))
    }

    @Test
    fun savedTextsInsertAndExpandTheirShortcutsAndSymbolCues() {
        copy(ClipData.newPlainText("", "12 Main Street"))
        tool(string(R.string.tool_clipboard))
        // The clipboard panel offers to save the copied text through a description formatted with
        // it.
        tap(string(R.string.saved_text_save, "12 Main Street"))
        // The lambda receives the open store, and setCode ties the saved text to the code adr.
        SavedTextStore.open(k.service) { it.setCode("12 Main Street", "adr") } // as Settings sets a shortcut
        // Tapping the saved text in the panel inserts it.
        tap("12 Main Street")
        assertEquals("12 Main Street", k.text)
        closePanel()
        // Typing the code brings an expansion chip, and tapping it replaces adr with the saved
        // text.
        k.type(" adr")
        tap(string(R.string.expansion_saved_text_description, "12 Main Street"))
        // Typing -> brings an arrow symbol cue, and tapping it replaces the two characters with →.
        k.type(" ->")
        tap("→")
        // trimEnd because the tapped symbol may be followed by a space.
        assertEquals("12 Main Street 12 Main Street →", k.text.trimEnd())
    }

    @Test
    fun textEffectsAndSymbolsInsertWhatTheirPanelsMake() {
        k.type("hi ")
        tool(string(R.string.text_effects_title))
        // Edit opens the panel's own input, so abc goes there and not into the field, as the text
        // checked later shows.
        tap(string(R.string.local_tool_edit))
        k.type("abc")
        k.tapKey(KeyAction.Enter)
        tap(string(R.string.effect_fullwidth))
        tap(string(R.string.local_tool_insert))
        // Insert puts the fullwidth form of abc after hi.
        assertEquals("hi ａｂｃ", k.text)
        tool(string(R.string.symbol_tool_title))
        tap(string(R.string.local_tool_search))
        k.type("euro")
        k.tapKey(KeyAction.Enter)
        // The result row is named by the symbol, its name and its kind, joined with middle dots.
        tap(string(R.string.local_tool_insert_named, "€ · euro · " + string(R.string.symbol_tool_text)))
        assertEquals("hi ａｂｃ€", k.text)
    }

    @Test
    fun toolsRowPinsAndTheTextToolsRun() {
        tap(string(R.string.tools_title))
        // In the all-tools list each button's description is the tool name plus its pin action,
        // joined by a comma.
        tap(string(R.string.tools_all))
        // Clipboard, undo and expand are unpinned and count is pinned.
        tap(string(R.string.tool_clipboard) + ", " + string(R.string.tool_unpin))
        tap(string(R.string.tool_undo) + ", " + string(R.string.tool_unpin))
        tap(string(R.string.tool_expand) + ", " + string(R.string.tool_unpin))
        tap(string(R.string.tool_count) + ", " + string(R.string.tool_pin))
        closePanel()
        tap(string(R.string.tools_title))
        // Reopened, the row shows count and not clipboard, so the pin changes took effect.
        assertTrue(view(string(R.string.tool_count)) != null && view(string(R.string.tool_clipboard)) == null)
        // Closes the row again before the text tools run.
        tap(string(R.string.tools_title))

        k.editText.setText("Hello world. See https://example.com/?utm_source=x")
        k.editText.setSelection(k.text.length)
        // Settles so the harness passes the new selection on to the service as updateSelection.
        k.settle()
        tool(string(R.string.tool_clean_links))
        // Clean links drops the query and leaves the trailing slash.
        assertEquals("Hello world. See https://example.com/", k.text)
        tool(string(R.string.tool_count))
        // 4 words and 37 characters: 'Hello world.' is 12, 'See' is 3, the link is 20, plus 2
        // spaces.
        assertTrue(view(string(R.string.tool_count_result, 4, 37)) != null)
        // Registers a high-quality en-US voice with the shadowed TextToSpeech.
        ShadowTextToSpeech.addVoice(Voice("en", Locale.US, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, emptySet()))
        tool(string(R.string.tool_read_aloud))
        // Init success is reported by hand through the shadow's stored listener, then the looper
        // is settled so speaking can follow.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        k.settle()
        // Read aloud speaks the sentence that holds the cursor at the end, not the whole text.
        assertEquals("See https://example.com/", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
        // Selects 'world' (offsets 6 to 11), which change case turns into World.
        k.editText.setSelection(6, 11)
        k.settle()
        tool(string(R.string.tool_change_case))
        k.editText.setSelection(k.text.length)
        k.settle()
        // Today inserts the medium date and a space at the cursor, after the cleaned link.
        tool(string(R.string.tool_today))
        assertEquals("Hello World. See https://example.com/" + DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date()) + " ", k.text)
    }

    @Test
    fun handOffToolsSendTheTextUntilPrivateModeStopsThem() {
        // A notes activity that answers ACTION_PROCESS_TEXT for text/plain, so send to app has a
        // target.
        val notes = ComponentName("com.example.notes", "com.example.notes.Process")
        shadowOf(k.service.packageManager).addActivityIfNotPresent(notes)
        shadowOf(k.service.packageManager).addIntentFilterForActivity(notes, IntentFilter(Intent.ACTION_PROCESS_TEXT).apply { addDataType("text/plain") })
        k.type("cats")
        tool(string(R.string.tool_search_web))
        val search = shadowOf(k.service.application).nextStartedActivity
        // Search web starts ACTION_WEB_SEARCH with the typed text as the SearchManager query.
        assertEquals(Intent.ACTION_WEB_SEARCH to "cats", search.action to search.getStringExtra(SearchManager.QUERY))
        tool(string(R.string.tool_send_to_app))
        // Send to app starts an intent that carries, under EXTRA_INTENT, another intent holding
        // the text in EXTRA_PROCESS_TEXT.
        val sent = shadowOf(k.service.application).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("cats", sent.getStringExtra(Intent.EXTRA_PROCESS_TEXT))
        // Turns private mode on, after which a hand-off tool only shows a message naming itself.
        tool(string(R.string.tool_private))
        tool(string(R.string.tool_search_web))
        assertTrue(view(string(R.string.gesture_not_here, string(R.string.tool_search_web))) != null)
    }

    @Test
    fun dictationAsksForTheMicrophoneThenTypesWhatItHears() {
        // With a recognizer installed, the voice key dictates inside the keyboard instead of
        // switching away.
        val app = speechRecognizer()
        tap(string(R.string.voice_input))
        // Without the microphone permission, the voice key starts VoicePermissionActivity.
        val ask = shadowOf(app).nextStartedActivity
        assertEquals(VoicePermissionActivity::class.java.name, ask.component?.className)
        // The activity is built from the intent the keyboard started, so it sees the same extras.
        val screen = Robolectric.buildActivity(VoicePermissionActivity::class.java, ask).setup().get()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val asked = shadowOf(screen).lastRequestedPermission
        // The result goes back with the request code and permissions the activity itself asked
        // with.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        tap(string(R.string.voice_input))
        // A recognition result bundled as SpeechRecognizer delivers it.
        val heard = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("hello there")) }
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard)
        k.settle(100)
        tap(string(R.string.voice_stop))
        // The heard words come in with a capital first letter; trim allows for spaces around them.
        assertEquals("Hello there", k.text.trim())
    }

    @Test
    fun dictationThatHearsNothingSaysSoAndStops() {
        val app = speechRecognizer()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        tap(string(R.string.voice_input))
        // ERROR_NO_MATCH makes the strip say nothing was heard and shows the voice key again, with
        // no text typed.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        k.settle()
        assertTrue(view(string(R.string.voice_nothing_heard)) != null && view(string(R.string.voice_input)) != null)
        assertEquals("", k.text)
    }

    @Test
    @Config(shadows = [SubtypesShadow::class])
    fun voiceHandsTheFieldToAVoiceKeyboardWithoutARecognizer() {
        // A voice-mode subtype on another package's input method, made the only enabled one.
        val voice = InputMethodSubtype.InputMethodSubtypeBuilder().setSubtypeMode("voice").build()
        val ime = InputMethodInfo(ResolveInfo().apply {
            serviceInfo = ServiceInfo().apply { packageName = "com.example.voice"; name = "com.example.voice.Ime" }
        }, false, null, listOf(voice), 0, false)
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(InputMethodManager::class.java)).setEnabledInputMethodInfoList(listOf(ime))
        // The system's side of a switch, which it hands to a keyboard when it attaches it.
        val switched = mutableListOf<Pair<String, InputMethodSubtype?>>()
        (InputMethodService::class.java.getDeclaredField("mPrivOps").apply { isAccessible = true }.get(k.service) as InputMethodPrivilegedOperations)
            .set(object : IInputMethodPrivilegedOperations.Default() {
                override fun setInputMethodAndSubtype(id: String, subtype: InputMethodSubtype?, future: AndroidFuture<*>) {
                    switched += id to subtype
                    future.complete(null)
                }
            })
        tap(string(R.string.voice_input))
        // With no recognizer installed, the voice key asks to switch to that input method and its
        // voice subtype, exactly once.
        assertEquals(listOf(ime.id to voice), switched)
    }

    @Test
    fun contactsAskFirstThenInsertTheOneBeingTyped() {
        val app = RuntimeEnvironment.getApplication()
        // Registered under the contacts authority before the service first queries it.
        Robolectric.buildContentProvider(ContactsStandIn::class.java).create(ContactsContract.AUTHORITY)
        tool(string(R.string.tool_contacts))
        tap(string(R.string.contacts_allow))
        // Without the permission, allow starts ContactsPermissionActivity.
        assertEquals(ContactsPermissionActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        // The partial name an follows Hi, and the tool matches against it.
        k.type("Hi an")
        tool(string(R.string.tool_contacts))
        // The provider returns both rows, so hiding Bo Li is the keyboard's own prefix filtering.
        assertTrue(view("Bo Li") == null)
        tap("Ana Ruiz")
        // Tapping the match replaces an with the full name and a space.
        assertEquals("Hi Ana Ruiz ", k.text)
    }

    @Test
    fun passwordsPanelWaitsForInlineSuggestionsAndOpensTheManager() {
        val app = RuntimeEnvironment.getApplication()
        // The autofill service setting names a package that is installed with the label Vault and
        // has a launcher activity.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.AUTOFILL_SERVICE, "com.example.vault/.Fill")
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.vault"
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.vault"; nonLocalizedLabel = "Vault" }
        })
        val vault = ComponentName("com.example.vault", "com.example.vault.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(vault)
        shadowOf(app.packageManager).addIntentFilterForActivity(vault, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        // The system asks for inline suggestions and answers with one whose chip is still being drawn.
        val spec = k.service.onCreateInlineSuggestionsRequest(Bundle())!!.inlinePresentationSpecs[0]
        // An autofill TYPE_SUGGESTION built on the first presentation spec the keyboard asked for.
        val info = InlineSuggestionInfo.newInlineSuggestionInfo(spec, InlineSuggestionInfo.SOURCE_AUTOFILL, arrayOf("password"), InlineSuggestionInfo.TYPE_SUGGESTION, false)
        // The Default content provider stub does nothing when asked for content, so the chip never
        // finishes drawing.
        val drawing = InlineSuggestion(info, object : IInlineContentProvider.Default() {})
        // The service takes the response, returning true.
        assertTrue(k.service.onInlineSuggestionsResponse(InlineSuggestionsResponse.newInlineSuggestionsResponse(listOf(drawing))))
        tool(string(R.string.tool_passwords))
        // While the chip is still drawing, the panel says it is waiting.
        assertTrue(view(string(R.string.passwords_waiting)) != null)
        // 1,600 ms of looper time pass with no chip drawn, after which the panel reports none.
        k.settle(1_600)
        tool(string(R.string.tool_passwords))
        assertTrue(view(string(R.string.passwords_none)) != null)
        // The open button carries the app label and launches its launcher activity.
        tap(string(R.string.passwords_open, "Vault"))
        assertEquals(vault, shadowOf(app).nextStartedActivity.component)
    }

    @Test
    fun withPasswordSuggestionsOffTheRequestIsDeclinedAndThePanelSaysSo() {
        // Turned off before the harness exists, so the service reads it from the start.
        KeyboardSettings.setPasswordManagerSuggestions(RuntimeEnvironment.getApplication(), false)
        Settings.Secure.putString(k.service.contentResolver, Settings.Secure.AUTOFILL_SERVICE, "com.example.vault/.Fill")
        // With suggestions off, the service declines the request by returning null.
        assertEquals(null, k.service.onCreateInlineSuggestionsRequest(Bundle()))
        tool(string(R.string.tool_passwords))
        // The panel says suggestions are off and offers the autofill settings.
        assertTrue(view(string(R.string.passwords_off)) != null && view(string(R.string.passwords_autofill_settings)) != null)
    }

    @Test
    fun theOnDeviceModelProofreadsOnTripleSpaceAndFillsTheStripOnTap() {
        // Binds the model service on the application before k's first use.
        val app = modelHost()
        // Text at the imported-model path, so the model reads as installed.
        GemmaModelFiles(app).imported.apply { parentFile!!.mkdirs(); writeText("weights") }
        // Triple-space proofreading is turned on before the harness starts.
        KeyboardSettings.setTripleSpaceProofread(app, true)

        k.type("hello world   ")
        // The apply chip is awaited because it arrives after the model process answers.
        k.touch(waitFor { view(string(R.string.proofread_apply)) })
        // Proofreading capitalised the first word, added a full stop and left one space.
        assertEquals("Hello world. ", k.text)
        k.start(restarting = true) // the model was found set up in the background: the lead now offers its words
        // The model trigger in the strip fills it with the model's words, here the single entry
        // hello.
        tap(string(R.string.model_trigger))
        assertEquals(listOf("hello"), k.strip())
        k.type("could you maybe send it")
        // The rewrite tool runs on the newly typed sentence, and its result is awaited the same
        // way.
        tool(string(R.string.tool_rewrite_shorter))
        k.touch(waitFor { view(string(R.string.proofread_apply)) })
        // The applied rewrite of this sentence only adds the capital and the full stop.
        assertEquals("Hello world. Could you maybe send it.", k.text)
    }

    @Test
    fun withoutAModelProofreadingPointsToSettings() {
        KeyboardSettings.setTripleSpaceProofread(modelHost(), true)
        // With no model file present, triple space offers setup and a way to settings instead of a
        // correction.
        k.type("hello world   ")
        waitFor { view(string(R.string.proofread_setup)) }
        assertTrue(view(string(R.string.proofread_settings)) != null)
        // The text keeps its lower case, with a full stop and one space after world.
        assertEquals("hello world. ", k.text)
    }

    /** The model process's service bound for this test's application; the host and providers start afresh with it. */
    private fun modelHost(): Application {
        val app = RuntimeEnvironment.getApplication()
        // Binds on the test's application, so calling this before k's first use sets up the model
        // side first.
        bindModelService(app)
        return app
    }

    /** The phone's speech recognizer, installed. */
    private fun speechRecognizer(): Application {
        val app = RuntimeEnvironment.getApplication()
        val recognizer = ComponentName("com.example.speech", "com.example.speech.Recognizer")
        // Registered as a service answering RecognitionService's interface, so a lookup for that
        // interface finds it.
        shadowOf(app.packageManager).addServiceIfNotPresent(recognizer)
        shadowOf(app.packageManager).addIntentFilterForService(recognizer, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        return app
    }

    private fun <T : Any> waitFor(find: () -> T?): T {
        // Up to 100 tries with 100 ms of settling between, about 10 s of looper time; returns the
        // first non-null result.
        repeat(100) { find()?.let { return it }; k.settle(100) }
        error("never came")
    }

    /** Robolectric's input method manager keeps no enabled subtypes; the system lists a keyboard's own. */
    @Implements(InputMethodManager::class)
    class SubtypesShadow : ShadowInputMethodManager() {
        /**
         * Lists every subtype the input method declares, so the voice subtype built in that test
         * counts as enabled.
         */
        @Implementation
        protected fun getEnabledInputMethodSubtypeList(imi: InputMethodInfo, implicit: Boolean): List<InputMethodSubtype> =
            (0 until imi.subtypeCount).map(imi::getSubtypeAt)
    }

    /** The phone's contacts provider, holding two contacts' data rows. */
    class ContactsStandIn : ContentProvider() {
        /**
         * Two contacts' structured-name rows with the columns a query may project; STARRED is 0
         * for both.
         */
        private val rows = listOf(1L to "Ana Ruiz", 2L to "Bo Li").map { (id, name) ->
            mapOf(Data.CONTACT_ID to id, Data.DISPLAY_NAME_PRIMARY to name, Data.STARRED to 0,
                Data.MIMETYPE to StructuredName.CONTENT_ITEM_TYPE, Data.DATA1 to name)
        }

        /**
         * Builds each row from the requested projection without applying selection, args or order,
         * so any query gets both rows.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor =
            MatrixCursor(projection).apply { rows.forEach { row -> addRow(projection!!.map(row::get)) } }

        /**
         * Only query is used in these tests; the other methods answer as an empty provider would.
         */
        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }
}
