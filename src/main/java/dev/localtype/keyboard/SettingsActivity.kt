/*
 * Builds the app's settings screen entirely in code, as a scroll of sections whose headers open
 * and close their rows. The row helpers (switch, choice, button, entry, note) add their views to
 * whatever `target` points at and refresh the `current` section's summary. `section` and `part`
 * move these two pointers while their builders run, and put them back afterwards. `part` also
 * returns a refill function that later callbacks use to rebuild a region, such as the word lists
 * or saved texts, once a store loads or changes. Pickers and document creation go through
 * `startActivityForResult` with the request codes below, and `onActivityResult` routes each code
 * to its import, export or copy handler. Model work runs on `scope`, and while a model task is
 * under way `poll` rereads the model state once a second.
 */
package dev.localtype.keyboard

import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.provider.OpenableColumns
import android.provider.Settings
import android.text.format.DateFormat
import android.text.format.Formatter
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.pm.PackageInfoCompat
import androidx.core.view.ViewCompat
import java.text.DecimalFormat
import java.util.Date
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The app's launcher screen: the keyboard settings that have no place on the keyboard itself, the
 * words and data the keyboard keeps, the models, and the app's version. Built in code like the
 * walkthrough: a scroll of sections, each a header that opens its rows.
 */
class SettingsActivity : CoveredActivity() {
  /** A model task in progress under the Gemma state; while one runs, the state is polled. */
  enum class Ongoing { DOWNLOAD, IMPORT, REMOVE }

  /**
   * Request codes for `startActivityForResult`. Each one must stay distinct, because
   * `onActivityResult` tells the results apart only by this number.
   */
  companion object {
    private const val PICK_PACK = 1
    private const val PICK_WORDS = 2
    private const val PICK_MODEL = 3
    private const val SAVE_COPY = 4
    private const val READ_COPY = 5
    private const val SAVE_LOG = 6
    private const val MODEL_CHAT = 7
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000). It spaces the automatic update checks and
     * turns the clock into a day number when a pack is imported.
     */
    private const val DAY_MS = 86_400_000L

    /**
     * The version button: a release already found (or an unreachable page) leads to the download
     * page through [openPage]; otherwise the check runs.
     */
    fun onVersionButtonClick(
      newer: Ref.ObjectRef<Any?>, openPage: () -> Any?, button: Button, status: TextView,
      activity: SettingsActivity, versionCode: Long, packageInfo: PackageInfo, view: View?,
    ) {
      // The same Ref is passed in on every click. Once an update check has filled it, later taps
      // open the page instead of checking again.
      if (newer.element != null) {
        openPage()
        return
      }
      // The button is disabled before the check is launched, so a tap while the check runs starts
      // no second one.
      button.isEnabled = false
      status.text = activity.getString(R.string.updates_checking)
      // The Ref is typed `Any?` so it can be handed through a listener. The cast to `ReleaseInfo?`
      // goes unchecked at runtime because of type erasure.
      @Suppress("UNCHECKED_CAST")
      activity.scope.launch { activity.addUpdatesCheck(button, status, newer as Ref.ObjectRef<ReleaseInfo?>, versionCode, packageInfo) }
    }

    /**
     * Five quick taps on the tagline open the model chat ([openChat]); the last three show how
     * many are left. [originalText] keeps the tagline's own text, [pendingRestore] the pending restore.
     */
    fun onSecretTapClick(
      taps: SecretTaps, tagline: TextView, openChat: Runnable, activity: SettingsActivity,
      originalText: Ref.ObjectRef<Any?>, pendingRestore: Ref.ObjectRef<Any?>, view: View?,
    ) {
      // The returned count says what happens: 0 opens the chat, and 1 to 3 show how many taps are
      // left.
      val left = taps.tap(SystemClock.uptimeMillis())
      // The tagline's own text is captured on the first tap only. Without this, a later tap would
      // save the "taps left" text as the text to restore.
      val original = (originalText.element ?: tagline.text.also { originalText.element = it }) as CharSequence
      (pendingRestore.element as Runnable?)?.let(tagline::removeCallbacks)
      // Each tap builds a fresh restore and first cancels the pending one. Only the latest
      // 1.5-second timer stays alive, so quick taps keep the countdown showing.
      val restore = Runnable { tagline.text = original }.also { pendingRestore.element = it }
      // On the last tap the tagline is put back at once, before the chat opens.
      if (left == 0) {
        restore.run()
        openChat.run()
      } else if (left <= 3) {
        // For example, two taps left passes 2 both as the plural quantity and as the number shown.
        tagline.text = activity.resources.getQuantityString(R.plurals.model_chat_taps_left, left, left)
        // The countdown text reverts 1500 ms after the latest tap unless another tap cancels it.
        tagline.postDelayed(restore, 1500)
      }
    }
  }

  /**
   * All launched work here runs on the main dispatcher and is cancelled with the screen in
   * `onDestroy`. Blocking work inside it must switch to `Dispatchers.IO`.
   */
  internal val scope = MainScope()
  /**
   * Fetched only on first use, which is `loadPacks` during `onCreate`.
   */
  val packStore: WordPackStore by lazy { WordPackStore.get(this) }
  /**
   * This is a getter, not a stored value: each use asks the factory again.
   */
  private val installer get() = FoundationModelProviderFactory.installer(this)
  private lateinit var content: LinearLayout
  private lateinit var scroll: ScrollView
  /** Where the row helpers add their views, and the section whose summary they update. */
  private lateinit var target: LinearLayout
  /**
   * The section whose rows are being built. Switches and `part` capture it so that their changes
   * refresh the right summary.
   */
  private lateinit var current: Section
  /**
   * The update banner, built first in `build` so that it sits above everything else;
   * `refreshUpdateBanner` shows or hides it.
   */
  private lateinit var banner: LinearLayout

  /**
   * Kept so that a result from the model chat can open and scroll to this section.
   */
  lateinit var modelsSection: Section
  var modelsSummary = ""
  var lastNanoState: FoundationModelStatus? = null
  /**
   * The Nano and Gemma views stay null when the build flags leave that model out, so every use
   * goes through `?.`.
   */
  var nanoState: TextView? = null
  var nanoPrepare: Button? = null
  var modelProgressChecked = false
  /**
   * Read by `nanoMessage`. While true, an unsupported or unavailable Nano state adds a hint to use
   * Gemma.
   */
  var gemmaFits = true
  private var gemmaState: TextView? = null
  var gemmaDownload: Button? = null
  var gemmaCancel: Button? = null
  var gemmaImport: Button? = null
  var gemmaRemove: Button? = null
  var modelSharingError: String? = null
  var modelRemovalError: String? = null
  /**
   * Posted again by `showGemmaState` every second while a model task is under way.
   */
  private val poll = Runnable { refreshModelState() }

  /**
   * The language whose added, learned and blocked words the Your data section lists.
   */
  private var dataLanguage = LanguageProfile.ENGLISH
  private var packs = emptyList<WordPack>()
  private var savedTexts: SavedTexts? = null
  /**
   * The learned-words filter. It is kept here so that it survives each refill of the word list.
   */
  private var learnedQuery = ""
  /**
   * Chosen in the parts dialog before the save picker opens, and read when the picker's result
   * arrives in `onActivityResult`.
   */
  private var copyParts = emptySet<CopyTransfer.Part>()
  /**
   * These do nothing until `build` replaces them with `part` refillers. An early call, such as the
   * saved-text store's open callback, is then harmless.
   */
  private var refreshPacks = {}
  private var refreshWords = {}
  private var refreshSaved = {}
  private var refreshLog = {}

  /** A header that opens and closes its rows, with a one-line summary under its title. */
  inner class Section(title: Int, private val summary: (() -> String)?) {
    /**
     * Rows start hidden, so every section opens closed.
     */
    val rows = LinearLayout(this@SettingsActivity).apply {
      orientation = LinearLayout.VERTICAL
      visibility = View.GONE
      setPadding(dp(8), 0, 0, dp(12))
    }
    private val line = label("", 14f, R.color.on_surface_variant)
    private val header = LinearLayout(this@SettingsActivity).apply {
      orientation = LinearLayout.VERTICAL
      minimumHeight = dp(56)
      setPadding(0, dp(12), 0, dp(8))
      addView(label(getString(title), 20f).apply {
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        ViewCompat.setAccessibilityHeading(this, true)
      })
      addView(line)
      // A tap on the header toggles the rows without scrolling, since the header is already where
      // the user is looking.
      setOnClickListener { setOpen(rows.visibility != View.VISIBLE, focus = false) }
    }

    /**
     * The header and rows go straight into `content` rather than `target`. This puts sections at
     * the top level and needs `content` to exist before any section is built.
     */
    init {
      content.addView(header, row())
      content.addView(rows, row())
    }

    fun setOpen(open: Boolean, focus: Boolean) {
      rows.visibility = if (open) View.VISIBLE else View.GONE
      // Posted so that the scroll runs after layout has given the header its final `top`.
      if (focus) scroll.post { scroll.smoothScrollTo(0, header.top) }
    }

    /** The given summary, or how many of the section's switches are on. */
    fun refresh() {
      // Only the switches that are direct children of `rows` are counted. Switches inside a `part`
      // box sit one level deeper and are not. For example, Corrections with three of its five
      // switches on shows the on-count string with 3.
      line.text = summary?.invoke() ?: getString(
        R.string.section_on_count,
        (0 until rows.childCount).map(rows::getChildAt).count { it is Switch && it.isChecked },
      )
    }
  }

  override fun attachBaseContext(base: Context) {
    super.attachBaseContext(base)
    // A chosen settings language overrides the configuration here, before any resources are read.
    // A change takes effect through `recreate`.
    SettingsLocale.configuration(base)?.let(::applyOverrideConfiguration)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Until the walkthrough is done it opens instead, unless it sent the user here itself.
    if (!KeyboardSettings.setupComplete(this) && !intent.getBooleanExtra(SetupActivity.SKIP, false)) {
      // The walkthrough opens and this screen closes. `onResume` still runs afterwards and must
      // find `content` unset.
      startActivity(Intent(this, SetupActivity::class.java))
      finish()
      return
    }
    content = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(dp(20), dp(20), dp(20), dp(20))
    }
    scroll = ScrollView(this).apply { addView(content) }
    setContentView(scroll)
    // The helpers below add to `content` until a section points `target` elsewhere.
    target = content
    // A keyboard language without a word list falls back to English for the data section.
    dataLanguage = KeyboardSettings.language(this).takeIf { it.words } ?: LanguageProfile.ENGLISH
    build()
    val seen = KeyboardSettings.seenRelease(this)
    // The automatic check runs at most about once a day. For example, a last check 30 hours ago is
    // 108,000,000 ms, which exceeds `DAY_MS`, so the check runs.
    if (BuildConfig.DIRECT_UPDATES && KeyboardSettings.autoUpdateCheck(this) &&
      System.currentTimeMillis() - seen.checkedAt > DAY_MS
    ) scope.launch {
      // The network read runs on IO; storing the result and refreshing the banner happen back on
      // the main thread.
      val release = withContext(Dispatchers.IO) { latestRelease() }
      // The release is stored together with whether it installs on this device's ABIs and the
      // check time, so the next launch can skip the check within a day.
      KeyboardSettings.setChecked(
        this@SettingsActivity, release, release?.installable(Build.SUPPORTED_ABIS) == true, System.currentTimeMillis(),
      )
      refreshUpdateBanner(false)
    }
    // The banner is shown at once from the last stored result, before any new check returns.
    refreshUpdateBanner(false)
    loadPacks()
    // The store opens asynchronously. Until it does, `savedTexts` is null and the saved-texts part
    // stays empty.
    SavedTextStore.open(this) { savedTexts = it; refreshSaved() }
  }

  override fun onResume() {
    super.onResume()
    // This guards the case where `onCreate` redirected to the walkthrough and returned before
    // building anything.
    if (!::content.isInitialized) return
    repairQueuedDownload(this).onFailure { toast(getString(R.string.models_download_resume_failed)) }
    // Nano is checked here too, so that changes made outside the app show on return.
    refreshModelState(includeNano = true)
    refreshLog()
  }

  override fun onDestroy() {
    // Cancelled before the activity is torn down, so that no launched coroutine touches its views
    // afterwards.
    scope.cancel()
    super.onDestroy()
  }

  private fun build() {
    banner = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; visibility = View.GONE }
    content.addView(banner, row())
    // The banner's rows go into the banner itself; `target` is pointed back at `content` once they
    // are built.
    target = banner
    add(label(getString(R.string.update_banner_title), 17f))
    note(R.string.update_banner_body)
    button(R.string.update_banner_open) { openLink(ReleaseInfo.PAGE_URL) }
    // Storing the current release code hides the banner until a release with another code is
    // found.
    button(R.string.update_banner_later) {
      KeyboardSettings.setUpdateDismissedCode(this, KeyboardSettings.seenRelease(this).code)
      refreshUpdateBanner(false)
    }
    target = content
    val tagline = label(getString(R.string.tagline), 15f, R.color.on_surface_variant)
    // Fresh Refs give the listener its own saved-tagline and pending-restore slots. The chat is
    // started for a result, so it can send the user to the models section.
    tagline.setOnClickListener(SecretTapClickListener(
      SecretTaps(), tagline, Runnable { startActivityForResult(Intent(this, ModelChatActivity::class.java), MODEL_CHAT) }, this,
      Ref.ObjectRef(), Ref.ObjectRef(),
    ))
    add(tagline)

    section(R.string.section_languages) {
      // The built-in languages have their own getters and setters, and the extra languages share
      // one pair keyed by the language.
      val fixed = listOf(
        Triple(LanguageProfile.ENGLISH, KeyboardSettings::english, KeyboardSettings::setEnglish),
        Triple(LanguageProfile.SPANISH, KeyboardSettings::spanish, KeyboardSettings::setSpanish),
        Triple(LanguageProfile.PORTUGUESE, KeyboardSettings::portuguese, KeyboardSettings::setPortuguese),
        Triple(LanguageProfile.HEBREW, KeyboardSettings::hebrew, KeyboardSettings::setHebrew),
        Triple(LanguageProfile.WELSH, KeyboardSettings::welsh, KeyboardSettings::setWelsh),
        Triple(LanguageProfile.IRISH, KeyboardSettings::irish, KeyboardSettings::setIrish),
        Triple(LanguageProfile.MAORI, KeyboardSettings::maori, KeyboardSettings::setMaori),
        Triple(LanguageProfile.HAWAIIAN, KeyboardSettings::hawaiian, KeyboardSettings::setHawaiian),
        Triple(LanguageProfile.IPA, KeyboardSettings::ipa, KeyboardSettings::setIpa),
      ) + LanguageProfile.EXTRA.map { language ->
        Triple(language, { c: Context -> KeyboardSettings.extraLanguage(c, language) },
          { c: Context, on: Boolean -> KeyboardSettings.setExtraLanguage(c, language, on) })
      }
      note(R.string.languages_ask)
      // The switch's setter may refuse. `switch` then reads the setting back and flips itself to
      // match.
      for ((language, get, set) in fixed) {
        // The last language with words can't be switched off; the switch flips back.
        switch(language.nativeName, null, get) { c, on ->
          if (on || LanguageChoice.canTurnOff(language, KeyboardSettings.languages(c))) set(c, on)
        }
      }
      // The empty code stands for following the phone's language.
      choice(R.string.settings_language_title, R.string.settings_translated_note,
        listOf("" to getString(R.string.settings_language_phone)) + LanguageProfile.WITH_WORDS.map { it.code to it.nativeName },
        { KeyboardSettings.settingsLanguage(this) }) {
        KeyboardSettings.setSettingsLanguage(this, it)
        // Recreating reruns `attachBaseContext`, which applies the new language to every row.
        recreate()
      }
    }
    section(R.string.section_corrections) {
      switch(R.string.autocorrect_title, R.string.autocorrect_body, KeyboardSettings::autocorrect, KeyboardSettings::setAutocorrect)
      switch(R.string.web_autocorrect_title, R.string.web_autocorrect_body, KeyboardSettings::webAutocorrect, KeyboardSettings::setWebAutocorrect)
      switch(R.string.auto_capitalize_title, R.string.auto_capitalize_body, KeyboardSettings::autoCapitalize, KeyboardSettings::setAutoCapitalize)
      switch(R.string.british_spelling_title, R.string.british_spelling_body, KeyboardSettings::britishSpelling, KeyboardSettings::setBritishSpelling)
      choice(R.string.currency_title, R.string.currency_body, options(
        KeyboardCurrency.FOLLOW_SPELLING to R.string.currency_follow_spelling,
        KeyboardCurrency.DOLLAR to R.string.currency_dollar, KeyboardCurrency.POUND to R.string.currency_pound,
      ), { KeyboardSettings.currency(this) }) { KeyboardSettings.setCurrency(this, it) }
      switch(R.string.profanity_title, R.string.profanity_body, KeyboardSettings::profanity, KeyboardSettings::setProfanity)
    }
    section(R.string.section_suggestions) {
      switch(R.string.emoji_title, R.string.emoji_body, KeyboardSettings::emoji, KeyboardSettings::setEmoji)
      switch(R.string.password_manager_title, R.string.password_manager_body,
        KeyboardSettings::passwordManagerSuggestions, KeyboardSettings::setPasswordManagerSuggestions)
    }
    section(R.string.section_keys) {
      switch(R.string.number_row_title, R.string.number_row_body, KeyboardSettings::numberRow, KeyboardSettings::setNumberRow)
      switch(R.string.common_symbol_holds_title, R.string.common_symbol_holds_body,
        KeyboardSettings::commonSymbolHolds, KeyboardSettings::setCommonSymbolHolds)
      switch(R.string.vibrate_title, R.string.vibrate_body, KeyboardSettings::vibrateOnKeyPress, KeyboardSettings::setVibrateOnKeyPress)
      switch(R.string.slide_gestures_title, R.string.slide_gestures_body, KeyboardSettings::slideGestures, KeyboardSettings::setSlideGestures)
      choice(R.string.slide_speed_title, R.string.slide_speed_body, options(
        CursorGestures.Speed.SLOWER to R.string.slide_speed_slower,
        CursorGestures.Speed.STANDARD to R.string.slide_speed_standard, CursorGestures.Speed.FASTER to R.string.slide_speed_faster,
      ), { KeyboardSettings.slideSpeed(this) }) { KeyboardSettings.setSlideSpeed(this, it) }
      switch(R.string.experimental_swipe_title, R.string.experimental_swipe_body,
        KeyboardSettings::experimentalSwipe, KeyboardSettings::setExperimentalSwipe)
      switch(R.string.two_finger_title, R.string.two_finger_body, KeyboardSettings::twoFingerGestures, KeyboardSettings::setTwoFingerGestures)
      // One list of action labels is shared by the four swipe-direction choices.
      val actions = GestureAction.entries.map { it to getString(it.label) }
      for ((swipe, title) in listOf(
        TwoFingerSwipe.LEFT to R.string.gesture_left, TwoFingerSwipe.RIGHT to R.string.gesture_right,
        TwoFingerSwipe.UP to R.string.gesture_up, TwoFingerSwipe.DOWN to R.string.gesture_down,
      )) choice(title, null, actions, { KeyboardSettings.gestureAction(this, swipe) }) {
        KeyboardSettings.setGestureAction(this, swipe, it)
      }
    }
    // Appearance has no switches worth counting, so it shows a fixed summary instead.
    section(R.string.section_appearance, { getString(R.string.appearance_summary) }) {
      choice(R.string.theme_title, R.string.theme_body, options(
        ThemeMode.SYSTEM to R.string.theme_system, ThemeMode.LIGHT to R.string.theme_light, ThemeMode.DARK to R.string.theme_dark,
      ), { ThemeMode.of(this) }) { KeyboardSettings.setTheme(this, it) }
      switch(R.string.key_shapes_title, R.string.key_shapes_body, KeyboardSettings::keyShapes, KeyboardSettings::setKeyShapes)
      choice(R.string.space_bar_title, R.string.space_bar_body, options(
        SpaceBar.STANDARD to R.string.space_bar_standard, SpaceBar.WIDER to R.string.space_bar_wider,
        SpaceBar.WIDEST to R.string.space_bar_widest,
      ), { KeyboardSettings.spaceBar(this) }) { KeyboardSettings.setSpaceBar(this, it) }
      choice(R.string.wide_keys_title, R.string.wide_keys_body, options(
        WideKeys.CENTERED to R.string.wide_keys_centered, WideKeys.FULL to R.string.wide_keys_full,
      ), { KeyboardSettings.wideKeys(this) }) { KeyboardSettings.setWideKeys(this, it) }
      choice(R.string.strip_height_title, R.string.strip_height_body, options(
        StripHeight.STANDARD to R.string.strip_height_standard, StripHeight.TALLER to R.string.strip_height_taller,
        StripHeight.TALLEST to R.string.strip_height_tallest,
      ), { KeyboardSettings.stripHeight(this) }) { KeyboardSettings.setStripHeight(this, it) }
      // The option keys are the numbers stored by `setBottomClearance`; the labels name them.
      choice(R.string.bottom_clearance_title, R.string.bottom_clearance_body, options(
        0 to R.string.bottom_clearance_none, 8 to R.string.bottom_clearance_small,
        16 to R.string.bottom_clearance_medium, 24 to R.string.bottom_clearance_large,
      ), { KeyboardSettings.bottomClearance(this) }) { KeyboardSettings.setBottomClearance(this, it) }
    }
    section(R.string.section_motor) {
      note(R.string.motor_intro)
      // Milliseconds are shown as seconds with up to two decimals: 1500 gives 1.5, 250 gives 0.25
      // and 1000 gives 1.
      val seconds = DecimalFormat("0.##")
      fun times(choices: List<Int>) = choices.map {
        // A choice of 0 is shown as off rather than as zero seconds.
        it to if (it == 0) getString(R.string.state_off) else getString(R.string.seconds_short, seconds.format(it / 1000.0))
      }
      choice(R.string.ignore_repeat_title, R.string.ignore_repeat_body, times(MotorSettings.REPEAT_CHOICES),
        { KeyboardSettings.motor(this).ignoreRepeatMs }) { KeyboardSettings.setIgnoreRepeatMs(this, it) }
      choice(R.string.key_hold_title, R.string.key_hold_body, times(MotorSettings.HOLD_CHOICES),
        { KeyboardSettings.motor(this).holdMs }) { KeyboardSettings.setKeyHoldMs(this, it) }
      choice(R.string.dwell_title, R.string.dwell_body, times(MotorSettings.DWELL_CHOICES),
        { KeyboardSettings.motor(this).dwellMs }) { KeyboardSettings.setDwellMs(this, it) }
      switch(R.string.steady_keys_title, R.string.steady_keys_body, { KeyboardSettings.motor(it).steadyKeys }, KeyboardSettings::setSteadyKeys)
      switch(R.string.aim_touches_title, R.string.aim_touches_body, { KeyboardSettings.motor(it).aimFromTouches }, KeyboardSettings::setAimFromTouches)
      switch(R.string.inactive_gaps_title, R.string.inactive_gaps_body, KeyboardSettings::inactiveGaps, KeyboardSettings::setInactiveGaps)
    }
    section(R.string.section_voice) {
      switch(R.string.voice_title, R.string.voice_body, KeyboardSettings::voiceInput, KeyboardSettings::setVoiceInput)
      choice(R.string.voice_key_title, R.string.voice_key_body, options(
        VoiceKey.KEYS to R.string.voice_key_keys, VoiceKey.STRIP to R.string.voice_key_strip, VoiceKey.OFF to R.string.voice_key_off,
      ), { KeyboardSettings.voiceKey(this) }) { KeyboardSettings.setVoiceKey(this, it) }
    }
    section(R.string.section_pasting) {
      switch(R.string.clean_links_title, R.string.clean_links_body, KeyboardSettings::cleanPastedLinks, KeyboardSettings::setCleanPastedLinks)
      switch(R.string.sites_title, R.string.sites_body, KeyboardSettings::rememberDomains, KeyboardSettings::setRememberDomains)
      switch(R.string.hide_from_capture_title, R.string.hide_from_capture_body,
        KeyboardSettings::hideFromCapture, KeyboardSettings::setHideFromCapture)
    }
    modelsSection = section(R.string.extra_models_title, { modelsSummary }) {
      note(R.string.extra_models_intro)
      if (BuildConfig.INCLUDES_NANO) {
        nanoState = note(R.string.models_checking)
        // Hidden until a model state refresh decides whether Nano can be downloaded.
        nanoPrepare = button(R.string.models_nano_download) { prepareNano() }.apply { visibility = View.GONE }
      }
      if (BuildConfig.INCLUDES_GEMMA) {
        gemmaState = note(R.string.models_checking)
        gemmaDownload = button(R.string.models_gemma_download) { confirmDownload() }
        // After cancelling, the state is refreshed so that the buttons match the installer again.
        gemmaCancel = button(R.string.models_gemma_cancel) {
          installer.cancelDownload(this)
          refreshModelState()
        }
        gemmaImport = button(R.string.models_gemma_import) { pick(PICK_MODEL, "*/*") }
        gemmaRemove = button(R.string.models_gemma_remove) { removeModel() }
      }
      switch(R.string.sparkle_button_title, R.string.sparkle_button_body, KeyboardSettings::sparkleButton, KeyboardSettings::setSparkleButton)
      switch(R.string.triple_space_proofread_title, R.string.triple_space_proofread_body,
        KeyboardSettings::tripleSpaceProofread, KeyboardSettings::setTripleSpaceProofread)
      switch(R.string.keep_model_loaded_title, R.string.keep_model_loaded_body,
        KeyboardSettings::keepModelLoaded, KeyboardSettings::setKeepModelLoaded)
      if (ModelKitBridge.sharingOffered(Build.VERSION.SDK_INT)) {
        // A failure is kept as a message for the next refresh to show. Because the switch reads
        // the setting back, a failed change also flips the switch back.
        switch(R.string.share_model_title, R.string.share_model_body, ModelKitBridge::sharingEnabled) { c, on ->
          modelSharingError = runCatching { ModelKitBridge.setSharingEnabled(c, on) }.exceptionOrNull()
            ?.let { getString(if (on) R.string.models_sharing_failed_on else R.string.models_sharing_failed_off) }
          refreshModelState()
        }
      }
    }
    section(R.string.section_word_packs) {
      note(R.string.word_packs_intro)
      // Bundled packs are fixed and always listed; imported packs come from `packs` and are
      // refilled after each load.
      for (pack in WordPackCatalog.BUNDLED) switch(getString(pack.title), pack.body, { KeyboardSettings.pack(it, pack.id) }) { c, on ->
        KeyboardSettings.setPack(c, pack.id, on)
      }
      refreshPacks = part {
        for (pack in packs) {
          switch(pack.name, null, { KeyboardSettings.pack(it, pack.id) }) { c, on -> KeyboardSettings.setPack(c, pack.id, on) }
          button(R.string.word_packs_remove) {
            confirm(getString(R.string.word_packs_remove_named, pack.name), R.string.word_packs_remove_body, R.string.word_packs_remove) {
              // The pack leaves the settings at once, its stored entry is removed on IO, and the
              // list is then reloaded.
              KeyboardSettings.removeImportedPack(this, pack.id)
              scope.launch {
                withContext(Dispatchers.IO) { removePackEntry(pack) }
                loadPacks()
              }
            }
          }
        }
      }
      button(R.string.word_packs_import) { pick(PICK_PACK, "text/*", "application/zip") }
      note(R.string.word_packs_import_hint)
    }
    section(R.string.section_your_data, { getString(R.string.data_summary) }) {
      // The language choice appears only when more than one chosen language has words.
      val withWords = KeyboardSettings.languages(this).filter { it.words }
      // Changing the language refills the word lists for the new language.
      if (withWords.size > 1) choice(R.string.data_language_title, null, withWords.map { it to it.nativeName }, { dataLanguage }) {
        dataLanguage = it
        refreshWords()
      }
      refreshWords = part { words() }
      heading(R.string.panel_saved_text)
      note(R.string.saved_text_body)
      // Refilled once the saved-text store opens, and after every save, shortcut change and
      // removal.
      refreshSaved = part { saved() }
      entry(R.string.saved_text_new_hint, R.string.saved_text_new_save) {
        // A save that returns anything but true, including a store that is not yet open, shows the
        // invalid toast.
        if (savedTexts?.save(it) == true) refreshSaved() else toast(getString(R.string.saved_text_new_invalid))
      }
      button(R.string.saved_text_clear) {
        confirm(getString(R.string.saved_text_clear_confirm_title), R.string.saved_text_clear_confirm_body, R.string.saved_text_clear_confirm_action) {
          savedTexts?.clear()
          toast(getString(R.string.saved_text_cleared))
          refreshSaved()
        }
      }
      heading(R.string.prediction_log_title)
      switch(R.string.prediction_log_title, R.string.prediction_log_body, KeyboardSettings::predictionLog, KeyboardSettings::setPredictionLog)
      refreshLog = part { note(logStatus()) }
      button(R.string.prediction_log_export) { create(SAVE_LOG, "prediction_log.tsv", "text/tab-separated-values") }
      button(R.string.prediction_log_clear) {
        confirm(getString(R.string.prediction_log_confirm_title), null, R.string.prediction_log_clear, R.string.prediction_log_confirm_keep) {
          // The clear callback is moved to the UI thread before it shows a toast or refills the
          // status.
          PredictionLog.clear(this) { runOnUiThread { toast(getString(R.string.prediction_log_cleared)); refreshLog() } }
        }
      }
      heading(R.string.copy_title)
      note(R.string.copy_body)
      button(R.string.copy_save) {
        // The parts are asked for first, because the chosen set must be in `copyParts` before the
        // save picker's result comes back.
        parts(R.string.copy_save_body, R.string.copy_save_action, CopyTransfer.Part.entries) {
          copyParts = it
          create(SAVE_COPY, "localtype-copy.txt", "text/plain")
        }
      }
      button(R.string.copy_read) { pick(READ_COPY, "text/plain", "application/octet-stream") }
    }
    section(R.string.section_about, { getString(R.string.about_summary) }) {
      val info = packageManager.getPackageInfo(packageName, 0)
      val status = note(getString(R.string.updates_installed) + " " + info.versionName)
      if (BuildConfig.DIRECT_UPDATES) {
        // The button is created with an empty action and its listener is set afterwards, because
        // the listener needs the button itself.
        val check = button(R.string.updates_check) {}
        // A fresh Ref, shared across clicks, holds the release found by a check so that later taps
        // open the page.
        check.setOnClickListener(VersionClickListener(
          Ref.ObjectRef(), { openLink(ReleaseInfo.PAGE_URL) }, check, status, this,
          PackageInfoCompat.getLongVersionCode(info), info,
        ))
        switch(R.string.auto_update_title, R.string.auto_update_body, KeyboardSettings::autoUpdateCheck, KeyboardSettings::setAutoUpdateCheck)
      } else note(R.string.updates_client_managed)
      button(R.string.about_release_notes) { openLink(ReleaseInfo.CHANGELOG_URL) }
      button(R.string.licenses_title) { licences() }
      button(R.string.walkthrough_reopen) {
        // The walkthrough replays even after setup is complete; the tour is a separate entry point
        // into the same activity.
        startActivity(Intent(this, SetupActivity::class.java).putExtra(SetupActivity.REPLAY, true))
      }
      button(R.string.tour_action) { startActivity(Intent(this, SetupActivity::class.java).putExtra(SetupActivity.TOUR, true)) }
    }
  }

  /** Added, learned and blocked words of [dataLanguage]; built again once its stores have loaded. */
  private fun words() {
    // The language is captured so that a later store callback refills for the language the list
    // was built for.
    val language = dataLanguage
    val journal = JournalLearningStore.get(this, language)
    val blocked = BlockedWordStore.get(this, language)
    // When a store is still loading, its ready callback refills this part; this pass shows what is
    // available now.
    if (!journal.ready) journal.whenReady { refreshWords() }
    if (blocked.busy) blocked.whenLoaded { refreshWords() }
    val entries = journal.entries()
    val added = AddedWords.words(entries)
    heading(R.string.added_words_title)
    note(resources.getQuantityString(R.plurals.added_words_count, added.size, added.size))
    // Removing an added word also makes its spelling forgotten, then tells the keyboard and
    // refills.
    for (word in added) button(getString(R.string.added_words_remove, word)) {
      journal.remove(AddedWords.CONTEXT, word)
      WordSpellingStore.get(this, language).change(word, WordSpellings.Change.Forget)
      changed()
    }
    entry(R.string.added_words_input, R.string.added_words_add) { input ->
      val word = AddedWords.normalize(input, language)
      // Each outcome of adding maps to its own toast.
      val message = when (AddedWords.add(journal, input, language)) {
        AddedWords.Result.ADDED -> {
          WordSpellingStore.get(this, language).change(word!!, WordSpellings.added(input.trim()))
          changed()
          // A blocked word is still added, but the message says it stays hidden.
          getString(if (blocked.words.contains(word)) R.string.added_words_added_hidden else R.string.added_words_added, word)
        }
        AddedWords.Result.EXISTS -> getString(R.string.added_words_exists, word)
        AddedWords.Result.INVALID -> getString(R.string.added_words_invalid)
        // The quantity is `MAX_WORDS` both for plural selection and as the number shown.
        AddedWords.Result.FULL -> resources.getQuantityString(R.plurals.added_words_full, AddedWords.MAX_WORDS, AddedWords.MAX_WORDS)
      }
      toast(message)
    }
    button(R.string.added_words_import) { pick(PICK_WORDS, "text/*", "application/zip") }
    note(R.string.added_words_import_hint)

    heading(R.string.learned_words_title)
    note(R.string.learned_words_body)
    // Added words are stored as pairs under `AddedWords.CONTEXT`; all other pairs are learned
    // ones.
    val pairs = entries.filter { it.first != AddedWords.CONTEXT }
    val learned = pairs.map { it.second }.distinct()
    note(if (learned.isEmpty()) getString(R.string.learned_words_empty) else resources.getQuantityString(R.plurals.learned_words_count, learned.size, learned.size))
    // Without a filter the most used pairs are listed, each word once.
    val shown = if (learnedQuery.isBlank()) pairs.sortedWith(refreshLearnedSummaryComparator).map { it.second }.distinct().take(10)
    else LearnedWords.words(pairs, learnedQuery, 10).map { it.word }
    // An empty result is explained only while a filter is set; with no filter, an empty list needs
    // no note.
    if (learnedQuery.isNotBlank() && shown.isEmpty()) note(R.string.learned_words_no_match)
    for (word in shown) button(getString(R.string.learned_words_forget_word_named, word)) { forgetWord(journal, language, word) }
    // The filter stays in the field after it is applied. An empty filter goes back to the ten most
    // used words.
    entry(R.string.learned_words_forget_word_hint, R.string.learned_words_filter, kept = learnedQuery) {
      learnedQuery = it
      refreshWords()
    }
    button(R.string.learned_words_clear) {
      confirm(getString(R.string.learned_words_forget_confirm_title), R.string.learned_words_forget_confirm_body,
        R.string.learned_words_forget_confirm_action) { forgetLearnedWords() }
    }

    heading(R.string.blocked_words_title)
    note(R.string.blocked_words_details)
    // Loading, failed to load and loaded are told apart; only a loaded store gives a count.
    note(when {
      blocked.busy -> getString(R.string.blocked_words_loading)
      !blocked.ready -> getString(R.string.blocked_words_load_failed)
      else -> getString(R.string.blocked_words_count, blocked.words.size)
    })
    // Every block change refills the list, and a failed save adds a toast.
    val saved = { ok: Boolean -> if (!ok) toast(getString(R.string.blocked_words_save_failed)); refreshWords() }
    for (word in blocked.words.sorted()) button(getString(R.string.blocked_words_unblock_named, word)) { blocked.change(word, block = false, done = saved) }
    // The checks run in order: a word that does not normalize, a word already blocked, then the
    // list size limit.
    entry(R.string.blocked_words_input, R.string.blocked_words_block) { input ->
      val word = BlockedWords.normalize(input)
      when {
        word == null -> toast(getString(R.string.blocked_words_invalid))
        word in blocked.words -> toast(getString(R.string.blocked_words_exists, word))
        blocked.words.size >= BlockedWords.MAX_WORDS -> toast(getString(R.string.blocked_words_full))
        else -> blocked.change(word, done = saved)
      }
    }
    // Reset is offered only when something is blocked.
    if (blocked.words.isNotEmpty()) button(R.string.blocked_words_reset) {
      confirm(getString(R.string.blocked_words_reset_confirm), null, R.string.blocked_words_reset) { blocked.change(null, reset = true, done = saved) }
    }
  }

  /** The saved texts, each with its shortcut and a remove button. */
  private fun saved() {
    // Nothing is listed until the store has opened.
    val texts = savedTexts ?: return
    if (texts.items.isEmpty()) note(R.string.saved_text_none)
    for (text in texts.items) {
      add(label(text, 16f))
      val code = texts.codes[text]
      // The button shows the current shortcut when there is one, and otherwise offers to add one.
      button(code?.let { getString(R.string.saved_text_shortcut) + ": " + it } ?: getString(R.string.saved_text_shortcut_add)) {
        val field = EditText(this).apply { setHint(R.string.saved_text_shortcut_hint); setText(code); isSingleLine = true }
        dialog(AlertDialog.Builder(this).setTitle(getString(R.string.saved_text_shortcut_add_for, text))
          .setMessage(R.string.saved_text_shortcut_body).setView(field)
          .setPositiveButton(R.string.saved_text_shortcut_save) { _, _ -> shortcut(texts, text, field.text.toString()) }
          .setNeutralButton(R.string.saved_text_shortcut_remove) { _, _ -> shortcut(texts, text, "") })
      }
      button(R.string.saved_text_remove_confirm_action) {
        confirm(getString(R.string.saved_text_remove_confirm_title), null, R.string.saved_text_remove_confirm_action,
          R.string.saved_text_remove_confirm_keep) {
          // The text is removed only after confirmation, and the list is then refilled.
          texts.remove(text)
          refreshSaved()
        }
      }
    }
  }

  private fun shortcut(texts: SavedTexts, text: String, code: String) {
    // An invalid or taken code keeps the list as it is and explains why; any other result refills
    // the list.
    when (texts.setCode(text, code)) {
      SavedTexts.CodeResult.INVALID -> toast(getString(R.string.saved_text_shortcut_invalid))
      SavedTexts.CodeResult.TAKEN -> toast(getString(R.string.saved_text_shortcut_taken))
      else -> refreshSaved()
    }
  }

  private fun logStatus(): String {
    val status = PredictionLog.status(this)
    val size = Formatter.formatShortFileSize(this, status.bytes)
    // An empty log says only that. Otherwise the size comes with the start date when one is known,
    // and full or stale notes are appended, joined by spaces.
    return listOfNotNull(
      when {
        status.bytes == 0L -> getString(R.string.prediction_log_status_empty)
        status.startedAtMs > 0 ->
          getString(R.string.prediction_log_status_size, size, DateFormat.getDateFormat(this).format(Date(status.startedAtMs)))
        else -> getString(R.string.prediction_log_status_size_undated, size)
      },
      getString(R.string.prediction_log_status_full).takeIf { status.full },
      getString(R.string.prediction_log_status_stale).takeIf { status.stale },
    ).joinToString(" ")
  }

  /** Tells the keyboard that what it learned changed, and shows the words again. */
  private fun changed() {
    // Raising the generation tells the keyboard its learned data changed; the list is then
    // refilled.
    KeyboardSettings.bumpLearnedGeneration(this)
    refreshWords()
  }

  private fun forgetWord(journal: JournalLearningStore, language: LanguageProfile, word: String) {
    val forget = LearnedWords.forget(journal.entries(), word)
    // A word the user added is removed from their words instead.
    if (forget.keepsSpelling) return toast(getString(R.string.learned_words_forget_word_added))
    // Every stored pair holding the word goes from the journal; the word then goes from the
    // personal store too.
    forget.pairs.forEach { (previous, next) -> journal.remove(previous, next) }
    PersonalLearningStore.get(this, language).removeWord(forget.word)
    toast(getString(R.string.learned_words_word_forgotten, forget.word))
    changed()
  }

  /**
   * Forgets the learned pairs and contexts of every language, and the prediction log that holds
   * typed words too. The words the user added stay.
   */
  private fun forgetLearnedWords() {
    // Only languages with a store on disk are visited, so no empty store is created just to be
    // cleared.
    val languages = LanguageProfile.WITH_WORDS.filter {
      JournalLearningStore.exists(this, it) || PersonalLearningStore.exists(this, it)
    }
    // Each language reports twice, once for the journal and once for the personal store, and the
    // log reports once. For example, three languages wait for seven reports before the toast.
    val tally = DeleteTally(languages.size * 2 + 1) { gone ->
      toast(getString(if (gone) R.string.learned_words_and_log_cleared else R.string.forget_incomplete))
      refreshLog()
      changed()
    }
    for (language in languages) {
      val journal = JournalLearningStore.get(this, language)
      // The added words are read before the journal is forgotten and recorded again afterwards, so
      // the user's own words survive.
      journal.whenReady {
        val added = AddedWords.words(journal.entries())
        journal.forget(ForgetLearnedWordsJournalReporter(tally))
        added.forEach { journal.record(AddedWords.CONTEXT, it) }
      }
      val personal = ForgetLearnedWordsPersonalReporter(tally)
      // A personal store that throws while clearing still reports a failure, so the tally can
      // finish.
      runCatching { PersonalLearningStore.get(this, language).clear(personal) }.onFailure { personal(false) }
    }
    // The log's report is moved to the UI thread and always counts as done.
    PredictionLog.clear(this) { runOnUiThread { ForgetLearnedWordsLogReporter(tally)(true) } }
  }

  private fun loadPacks() {
    // Only the imported pack ids kept in settings are loaded; the result is moved to the UI thread
    // before the list is refilled.
    packStore.load(KeyboardSettings.importedPacks(this).keys.toList()) { loaded ->
      runOnUiThread {
        packs = loaded
        refreshPacks()
      }
    }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // The chat's "Set up a model" leads to the On-device models section.
    if (requestCode == MODEL_CHAT && resultCode == RESULT_OK) return modelsSection.setOpen(open = true, focus = true)
    // A cancelled picker or one without a document ends here.
    val uri = data?.data?.takeIf { resultCode == RESULT_OK } ?: return
    when (requestCode) {
      PICK_PACK -> importPack(uri)
      PICK_WORDS -> importWords(uri)
      PICK_MODEL -> importModel(uri)
      // The parts chosen earlier in the save dialog are written, stamped with the current date
      // text.
      SAVE_COPY -> CopyTransfer.save(this, uri, copyParts, Date().toString()) {
        toast(getString(if (it) R.string.copy_saved else R.string.copy_save_failed))
      }
      READ_COPY -> takeCopy(uri)
      SAVE_LOG -> PredictionLog.export(this, uri) { ok ->
        runOnUiThread { toast(getString(if (ok) R.string.prediction_log_exported else R.string.prediction_log_export_failed)) }
      }
    }
  }

  private fun importPack(uri: Uri) = scope.launch {
    // A whole-day number since the epoch, for example 172,800,000 ms gives day 2.
    val today = System.currentTimeMillis() / DAY_MS
    val (read, outcome) = withContext(Dispatchers.IO) { importPackOutcome(fileName(uri), dataLanguage, today, uri) }
    val stored = outcome?.second
    // A stored pack is registered in the settings before the toast, so the reload below lists it.
    if (stored != null) KeyboardSettings.addImportedPack(this@SettingsActivity, stored.id, stored.language)
    // The file size is checked first, then readability, then whether a pack was found, then
    // whether it was stored. Only success counts imported and skipped words.
    toast(when {
      read == WordListFile.Read.TooLarge -> getString(R.string.word_packs_import_too_large)
      read !is WordListFile.Read.Text -> getString(R.string.word_packs_import_unreadable)
      outcome?.first?.pack == null -> getString(R.string.word_packs_import_none)
      stored == null -> getString(R.string.word_packs_import_unreadable)
      else -> listOfNotNull(
        resources.getQuantityString(R.plurals.word_packs_imported, stored.size, stored.size),
        outcome?.first?.skipped?.takeIf { it > 0 }?.let { resources.getQuantityString(R.plurals.word_packs_import_skipped, it, it) },
      ).joinToString(" ")
    })
    loadPacks()
  }

  private fun importWords(uri: Uri) = scope.launch {
    val read = withContext(Dispatchers.IO) { readWordList(uri) }
    // Only a readable text result is parsed; any other result leaves the list empty.
    val words = (read as? WordListFile.Read.Text)?.text?.let(WordListImport::parse).orEmpty()
    // An empty list is explained by the kind of read: too large, unreadable, or read but holding
    // no words.
    if (words.isEmpty()) return@launch toast(getString(when (read) {
      WordListFile.Read.TooLarge -> R.string.added_words_import_too_large
      WordListFile.Read.Unreadable -> R.string.added_words_import_unreadable
      else -> R.string.added_words_import_none
    }))
    val language = dataLanguage
    val journal = JournalLearningStore.get(this@SettingsActivity, language)
    // The blocked words are taken as they stand now; words blocked later are not seen by this
    // import.
    val blocked = BlockedWordStore.get(this@SettingsActivity, language).words
    journal.whenReady {
      val result = AddedWords.addAll(journal, words, language) { BlockedWords.contains(blocked, it) }
      WordSpellingStore.get(this@SettingsActivity, language).changeAll(result.added.map { (word, typed) -> word to WordSpellings.added(typed) })
      toast(listOfNotNull(
        resources.getQuantityString(R.plurals.added_words_imported, result.added.size, result.added.size),
        (result.skipped - result.full).takeIf { it > 0 }?.let { resources.getQuantityString(R.plurals.added_words_import_skipped, it, it) },
        result.full.takeIf { it > 0 }?.let { resources.getQuantityString(R.plurals.added_words_import_full, it, it) },
      ).joinToString(" "))
      changed()
    }
  }

  private fun takeCopy(uri: Uri) = scope.launch {
    // The file is read on IO; each failed kind of read ends with its own toast.
    val copy = when (val read = withContext(Dispatchers.IO) { readCopy(applicationContext, uri) }) {
      is KeyboardCopy.Read.Ok -> read.copy
      is KeyboardCopy.Read.Newer -> return@launch toast(getString(R.string.copy_read_newer))
      KeyboardCopy.Read.Damaged -> return@launch toast(getString(R.string.copy_read_damaged))
      KeyboardCopy.Read.NotACopy -> return@launch toast(getString(R.string.copy_read_not_copy))
      null -> return@launch toast(getString(R.string.copy_read_unreadable))
    }
    // Only the parts the copy actually holds are offered.
    val present = listOfNotNull(
      CopyTransfer.Part.SETTINGS.takeIf { copy.settings != null }, CopyTransfer.Part.WORDS.takeIf { copy.words != null },
      CopyTransfer.Part.SAVED.takeIf { copy.saved != null }, CopyTransfer.Part.LEARNED.takeIf { copy.learned != null },
    )
    if (present.isEmpty()) return@launch toast(getString(R.string.copy_read_empty))
    // The chosen parts are applied, and the toast names a count for each of them.
    parts(R.string.copy_read_body, R.string.copy_read_action, present) { chosen ->
      CopyTransfer.apply(this@SettingsActivity, copy, chosen) { applied ->
        toast(listOfNotNull(
          getString(if (applied.incomplete) R.string.copy_read_incomplete else R.string.copy_read_taken),
          getString(R.string.copy_count_settings, applied.settings).takeIf { CopyTransfer.Part.SETTINGS in chosen },
          getString(R.string.copy_count_words, applied.added + applied.blocked).takeIf { CopyTransfer.Part.WORDS in chosen },
          getString(R.string.copy_count_saved, applied.saved).takeIf { CopyTransfer.Part.SAVED in chosen },
          getString(R.string.copy_count_learned, applied.pairs).takeIf { CopyTransfer.Part.LEARNED in chosen },
        ).joinToString(" "))
        // The rows show the values read from the copy.
        recreate()
      }
    }
  }

  /** Asks which of [available] parts to take, all ticked at first. */
  private fun parts(body: Int, action: Int, available: List<CopyTransfer.Part>, then: (Set<CopyTransfer.Part>) -> Unit) {
    val names = mapOf(
      CopyTransfer.Part.SETTINGS to R.string.copy_part_settings, CopyTransfer.Part.WORDS to R.string.copy_part_words,
      CopyTransfer.Part.SAVED to R.string.copy_part_saved, CopyTransfer.Part.LEARNED to R.string.copy_part_learned,
    )
    // Every part starts ticked, and `ticked` follows the user's changes by index.
    val ticked = BooleanArray(available.size) { true }
    // Confirming with nothing ticked does nothing.
    dialog(AlertDialog.Builder(this).setTitle(body)
      .setMultiChoiceItems(available.map { getString(names.getValue(it)) }.toTypedArray(), ticked) { _, i, on -> ticked[i] = on }
      .setPositiveButton(action) { _, _ -> available.filterIndexed { i, _ -> ticked[i] }.toSet().takeIf { it.isNotEmpty() }?.let(then) }
      .setNegativeButton(android.R.string.cancel, null))
  }

  private fun licences() {
    // A missing asset folder gives an empty list rather than null.
    val notices = LicenseNotices.notices(
      assets.list(LicenseNotices.FOLDER).orEmpty().toList(), assets.list(LicenseNotices.SOFTWARE_FOLDER).orEmpty().toList(),
    )
    val sections = mapOf(
      LicenseNotices.Section.DATA to R.string.licenses_section_data,
      LicenseNotices.Section.SOFTWARE to R.string.licenses_section_software,
      LicenseNotices.Section.TEXTS to R.string.licenses_section_texts,
    )
    dialog(AlertDialog.Builder(this).setTitle(R.string.licenses_title)
      .setItems(notices.map { getString(sections.getValue(it.section)) + ": " + it.title }.toTypedArray()) { _, i ->
        val text = assets.open(notices[i].path).bufferedReader().use { it.readText() }
        val page = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(8), dp(20), dp(8)) }
        // Prose is set at 15sp; other blocks are set at 12sp in monospace. Each indent level adds
        // 4 dp on the left.
        for (block in LicenseNotices.blocks(text)) page.addView(label(block.text, if (block.prose) 15f else 12f).apply {
          if (!block.prose) typeface = Typeface.MONOSPACE
          setPadding(dp(block.indent * 4), dp(6), 0, 0)
        })
        dialog(AlertDialog.Builder(this).setTitle(notices[i].title).setView(ScrollView(this).apply { addView(page) })
          .setPositiveButton(R.string.licenses_back_list) { _, _ -> licences() }
          .setNegativeButton(R.string.licenses_back_settings, null))
      }
      .setNegativeButton(R.string.licenses_back_settings, null))
  }

  fun refreshUpdateBanner(announce: Boolean) {
    val seen = KeyboardSettings.seenRelease(this)
    // A release shows only when it installs here, is newer than this build and was not dismissed.
    // For example, a seen code of 42 with a dismissed code of 42 stays hidden even when this build
    // is 40.
    val newer = seen.installable && seen.code > BuildConfig.VERSION_CODE && seen.code != KeyboardSettings.updateDismissedCode(this)
    banner.visibility = if (newer) View.VISIBLE else View.GONE
    // An announcement is made only on request, so that building the screen stays quiet.
    if (newer && announce) banner.announceForAccessibility(getString(R.string.update_banner_title))
  }

  // ---- models ----

  fun refreshModelState(includeNano: Boolean = false) {
    // The refresh runs as a coroutine so that it can read model files off the main thread.
    scope.launch { refreshModelStateBody(includeNano) }
  }

  /**
   * Any status not listed maps to the unavailable message.
   */
  fun nanoMessage(status: FoundationModelStatus): String = getString(when (status) {
    FoundationModelStatus.READY -> R.string.models_nano_ready
    FoundationModelStatus.SYSTEM_MODEL_DOWNLOADABLE -> R.string.models_nano_downloadable
    FoundationModelStatus.INITIALIZING -> R.string.models_nano_downloading
    FoundationModelStatus.NOT_SUPPORTED -> R.string.models_nano_not_supported
    else -> R.string.models_nano_unavailable
  }) + if (gemmaFits && (status == FoundationModelStatus.NOT_SUPPORTED || status == FoundationModelStatus.UNAVAILABLE)) {
    " " + getString(R.string.models_nano_use_gemma)
  } else ""

  fun showGemmaState(text: String, ongoing: Ongoing? = null) {
    gemmaState?.text = text
    // While a task runs, the state is read again each second.
    content.removeCallbacks(poll)
    if (ongoing != null) content.postDelayed(poll, 1000)
  }

  fun showImportProgress(importing: Int) {
    // Import is disabled while an import runs; a failure enables it again.
    gemmaImport?.isEnabled = false
    showGemmaState(getString(R.string.models_import_progress, importing), Ongoing.IMPORT)
  }

  fun showNetworkPermissionHelp(message: String) {
    dialog(AlertDialog.Builder(this).setTitle(R.string.models_network_help_title)
      .setMessage(message.ifEmpty { getString(R.string.models_network_help_body) })
      .setPositiveButton(R.string.models_network_help_open) { _, _ ->
        startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)))
      }
      .setNegativeButton(R.string.models_not_now, null))
  }

  private fun prepareNano() = scope.launch {
    // The button stays disabled while the download call runs, and the result is kept for the next
    // refresh.
    nanoPrepare?.isEnabled = false
    nanoState?.text = getString(R.string.models_nano_downloading)
    lastNanoState = FoundationModelProviderFactory.systemDownloader(this@SettingsActivity).download()
    nanoPrepare?.isEnabled = true
    refreshModelState(includeNano = true)
  }

  private fun confirmDownload() {
    // Unmetered-only downloading starts ticked.
    val wifiOnly = CheckBox(this).apply { setText(R.string.models_download_unmetered); isChecked = true }
    // The dialog text depends on whether this app may post notifications.
    val notified = getSystemService(NotificationManager::class.java)?.areNotificationsEnabled() == true
    dialog(AlertDialog.Builder(this).setTitle(R.string.models_download_confirm_title)
      .setMessage(listOf(
        R.string.models_download_body_private,
        if (notified) R.string.models_download_body_notified else R.string.models_download_body_unnotified,
        R.string.models_download_body_source,
      ).joinToString("\n\n") { getString(it) })
      .setView(wifiOnly)
      .setPositiveButton(R.string.models_download_action) { _, _ ->
        showGemmaState(getString(R.string.models_gemma_starting))
        // The dialog's checkbox is passed on, so that its state is read once the download is
        // confirmed.
        scope.launch { confirmDownloadResult(wifiOnly) }
      }
      .setNegativeButton(R.string.models_not_now, null))
  }

  private fun importModel(uri: Uri) {
    // Any old removal error is cleared so that it does not show over this import.
    modelRemovalError = null
    gemmaImport?.isEnabled = false
    showGemmaState(getString(R.string.models_import_checking), Ongoing.IMPORT)
    // Both progress and result callbacks may come off the main thread, so each one is moved to the
    // UI thread.
    installer.install(this, uri, { runOnUiThread { showImportProgress(it) } }) { result ->
      runOnUiThread {
        // The refresh below reads the model files on IO threads and would leave the last progress
        // showing until it returns; the ready state shows as the import ends.
        result.onSuccess { showGemmaState(getString(R.string.models_gemma_ready, it.name, ModelKitBridge.formatBytes(it.sizeBytes))) }
        // A success shows the ready text and then refreshes; a failure skips the refresh.
        val error = result.exceptionOrNull() ?: return@runOnUiThread refreshModelState()
        gemmaImport?.isEnabled = true
        // The failure's own message is shown when it has one, and the generic import failure
        // otherwise.
        showGemmaState(error.message ?: getString(R.string.models_import_failed))
      }
    }
  }

  private fun removeModel() {
    // The removing state polls, so the screen follows the removal while it runs.
    showGemmaState(getString(R.string.models_gemma_removing), Ongoing.REMOVE)
    scope.launch {
      // Removal runs on IO, and any exception becomes a fixed message for the refresh to show.
      modelRemovalError = withContext(Dispatchers.IO) { runCatching { installer.remove() }.exceptionOrNull() }
        ?.let { getString(R.string.models_gemma_remove_failed) }
      refreshModelState()
    }
  }

  // ---- row helpers ----

  private fun section(title: Int, summary: (() -> String)? = null, build: () -> Unit): Section =
    Section(title, summary).also {
      // While `build` runs, the helpers add to this section's rows and refresh this section. Both
      // pointers go back to the top level afterwards.
      current = it
      target = it.rows
      build()
      target = content
      // The summary is set once the rows exist, for example once the switches can be counted.
      it.refresh()
    }

  /** A part of the current section filled again by each call of the returned function. */
  private fun part(fill: () -> Unit): () -> Unit {
    // The box holds the part's place in the section, so each refill rebuilds it in place.
    val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    add(box)
    // The owning section is captured now, because a later refill runs from callbacks, when
    // `current` may be another section.
    val owner = current
    // The refill saves and restores `target` and `current`, so calling it from a callback leaves
    // the rest of the screen's building state as it was.
    val refill = {
      val outer = target to current
      target = box
      current = owner
      box.removeAllViews()
      fill()
      target = outer.first
      current = outer.second
      owner.refresh()
    }
    // The part is filled once right away, and the same function is handed back for later refills.
    return refill.also { it() }
  }

  private fun switch(title: Int, body: Int?, get: (Context) -> Boolean, set: (Context, Boolean) -> Unit) =
    switch(getString(title), body, get, set)

  /** A switch bound to a setting; a setter that refuses a value leaves the switch as it was. */
  private fun switch(title: String, body: Int?, get: (Context) -> Boolean, set: (Context, Boolean) -> Unit): Switch {
    val owner = current
    // Set while the switch is set to the stored value, so that doing so does not call the setter
    // again.
    var quiet = false
    return Switch(this).apply {
      text = title
      textSize = 17f
      setTextColor(getColor(R.color.on_surface))
      minHeight = dp(48)
      isChecked = get(this@SettingsActivity)
      setOnCheckedChangeListener { button, on ->
        if (quiet) return@setOnCheckedChangeListener
        set(this@SettingsActivity, on)
        // Reading back shows whether the setter took the value. For example, turning off the last
        // language with words leaves `get` true, so the switch flips back on.
        val now = get(this@SettingsActivity)
        quiet = true
        button.isChecked = now
        quiet = false
        // The owning section's summary, such as its on-count, follows the change.
        owner.refresh()
      }
    }.also {
      add(it)
      body?.let { note(it) }
    }
  }

  /** A row showing the chosen one of [options]; tapping it offers them all. */
  private fun <T> choice(title: Int, body: Int?, options: List<Pair<T, String>>, get: () -> T, set: (T) -> Unit) {
    val value = label("", 15f, R.color.on_surface_variant)
    // This shows the label of the option equal to the current value, or nothing when none matches.
    val show = { value.text = options.firstOrNull { it.first == get() }?.second.orEmpty() }
    add(LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      minimumHeight = dp(48)
      setPadding(0, dp(6), 0, dp(6))
      addView(label(getString(title), 17f))
      addView(value)
      setOnClickListener {
        dialog(AlertDialog.Builder(this@SettingsActivity).setTitle(title)
          .setSingleChoiceItems(options.map { it.second }.toTypedArray(), options.indexOfFirst { it.first == get() }) { d, i ->
            set(options[i].first)
            show()
            d.dismiss()
          })
      }
    })
    // The current value is shown when the row is built; every pick shows it again.
    show()
    body?.let { note(it) }
  }

  private fun <T> options(vararg choices: Pair<T, Int>) = choices.map { it.first to getString(it.second) }

  private fun button(label: Int, onClick: () -> Unit) = button(getString(label), onClick)

  private fun button(label: String, onClick: () -> Unit) = Button(this).apply {
    text = label
    isAllCaps = false
    textSize = 15f
    minHeight = dp(48)
    setTextColor(getColor(R.color.on_primary_container))
    background = GradientDrawable().apply {
      setColor(getColor(R.color.primary_container))
      cornerRadius = dp(20).toFloat()
    }
    // Removing the default animator drops the press elevation change of a standard button.
    stateListAnimator = null
    setOnClickListener { onClick() }
  }.also { target.addView(it, row().apply { topMargin = dp(8) }) }

  /** A text field with a button that hands its text on; a [kept] text stays after that. */
  private fun entry(hint: Int, action: Int, kept: String? = null, onDone: (String) -> Unit) {
    val field = EditText(this).apply {
      setHint(hint)
      isSingleLine = true
      setText(kept)
    }
    add(LinearLayout(this).apply {
      addView(field, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
      addView(Button(this@SettingsActivity).apply {
        setText(action)
        isAllCaps = false
        setOnClickListener {
          // The text is handed on first; the field is then cleared unless a kept text was given.
          onDone(field.text.toString())
          if (kept == null) field.text = null
        }
      })
    })
  }

  private fun heading(title: Int) = add(label(getString(title), 17f).apply {
    typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    setPadding(0, dp(16), 0, 0)
  })

  private fun note(text: Int) = note(getString(text))

  private fun note(text: String) = label(text, 14f, R.color.on_surface_variant).also(::add)

  private fun confirm(title: String, message: Int?, action: Int, keep: Int = android.R.string.cancel, onYes: () -> Unit) {
    dialog(AlertDialog.Builder(this).setTitle(title).apply { message?.let { setMessage(it) } }
      .setPositiveButton(action) { _, _ -> onYes() }.setNegativeButton(keep, null))
  }

  private fun dialog(builder: AlertDialog.Builder): AlertDialog = builder.create().also {
    // Every dialog on this screen goes through `cover` before it is shown.
    cover(it)
    it.show()
  }

  /**
   * The first type is the main one; all types are also passed as extra types. At least one type
   * must be given.
   */
  private fun pick(request: Int, vararg types: String) = startActivityForResult(
    Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(types[0])
      .putExtra(Intent.EXTRA_MIME_TYPES, types), request,
  )

  /**
   * The suggested file name and type are passed on; the user picks where to save.
   */
  private fun create(request: Int, name: String, type: String) = startActivityForResult(
    Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(type)
      .putExtra(Intent.EXTRA_TITLE, name), request,
  )

  /** The picked file's name without its extension. */
  private fun fileName(uri: Uri): String = (runCatching {
    // The provider's display name is used first, and the URI's last segment when the query fails
    // or returns nothing. The folder and the last extension are then stripped: "b.tar.gz" gives
    // "b.tar".
    contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
      ?.use { if (it.moveToFirst()) it.getString(0) else null }
  }.getOrNull() ?: uri.lastPathSegment.orEmpty()).substringAfterLast('/').substringBeforeLast('.')

  private fun openLink(url: String) {
    // When no app can open the link, a toast says so instead of the screen failing.
    runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
      .onFailure { toast(getString(R.string.about_no_browser)) }
  }

  private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()

  /**
   * Every row goes to the current `target` at full width.
   */
  private fun add(view: View) = target.addView(view, row())

  private fun label(value: String, size: Float, color: Int = R.color.on_surface) = TextView(this).apply {
    text = value
    textSize = size
    setTextColor(getColor(color))
  }

  private fun row() = LinearLayout.LayoutParams(
    LinearLayout.LayoutParams.MATCH_PARENT,
    LinearLayout.LayoutParams.WRAP_CONTENT,
  )

  /**
   * Density-independent pixels become pixels, truncated. For example, 20 at density 2.75 gives 55.
   */
  private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}
