/*
 * Runs the keyboard setup walkthrough as one activity that rebuilds a single column of views for
 * whichever step is current, or shows only the feature tour when started with the TOUR extra. Each
 * pane change goes through render, which stores the step, persists it outside tour mode, and then
 * rebuilds the text and buttons. The shared step and status fields drive everything. androidStatus
 * reads whether this package's input method is enabled and selected. refreshStatus re-reads it on
 * resume, on window focus and on secure-setting changes, and passes it through
 * SetupFlow.reconcile, so returning from system settings can move the pane on by itself. Practice
 * text survives pane changes and rotation through the draft field.
 */
package dev.localtype.keyboard

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.database.ContentObserver
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.InputType
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

/**
 * First-use setup walkthrough, also reused to show the feature tour on its own.
 */
class SetupActivity : Activity() {
  companion object {
    /**
     * Intent extra keys. REPLAY and TOUR are read in onCreate, and SKIP is set on the intent that
     * opens SettingsActivity.
     */
    const val REPLAY = "replay_walkthrough"
    const val SKIP = "skip_walkthrough"
    const val TOUR = "tour_only"
    /**
     * Title and body string pairs shown in list order on the tour pane.
     */
    private val TOUR_TIPS = listOf(
      R.string.tour_hold_title to R.string.tour_hold_body,
      R.string.tour_clipboard_title to R.string.tour_clipboard_body,
      R.string.tour_saved_title to R.string.tour_saved_body,
      R.string.tour_shortcut_title to R.string.tour_shortcut_body,
      R.string.tour_slide_title to R.string.tour_slide_body,
      R.string.tour_voice_title to R.string.tour_voice_body,
      R.string.tour_undo_title to R.string.tour_undo_body,
      R.string.tour_switch_title to R.string.tour_switch_body
    )
  }

  private lateinit var content: LinearLayout
  private lateinit var scroll: ScrollView
  private lateinit var progress: TextView
  private lateinit var heading: TextView
  private lateinit var body: TextView
  private lateinit var actions: LinearLayout
  /**
   * Set only while the TRY or TOUR pane is shown; render clears it before building the next pane.
   */
  private var tryInput: EditText? = null
  /**
   * Current pane. It is written only by onCreate and render, and render also persists it unless in
   * tour mode.
   */
  private var step = SetupStep.WELCOME
  private var status = SetupStatus(enabled = false, selected = false)
  private var tourOnly = false
  /**
   * Practice text carried between panes and through saved state. It is read back into each new
   * EditText.
   */
  private var draft = ""

  /**
   * Posts changes to the main looper so refreshStatus can touch views directly.
   */
  private val selectionObserver = object : ContentObserver(Handler(Looper.getMainLooper())) {
    override fun onChange(selfChange: Boolean) { refreshStatus() }
  }

  override fun attachBaseContext(base: android.content.Context) {
    super.attachBaseContext(base)
    // Overrides are only accepted before resources are first used, so this runs here rather than
    // in onCreate. A null configuration leaves the locale unchanged.
    SettingsLocale.configuration(base)?.let(::applyOverrideConfiguration)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Tour mode reuses this activity to show only the tour pane.
    tourOnly = intent.getBooleanExtra(TOUR, false)
    // A replay request starts from the opening screen, whatever step was persisted.
    val restored = savedInstanceState?.getString("step") ?: when {
      // Saved state is checked first, so rotation keeps the current pane even when the intent asks
      // for the tour or a replay.
      tourOnly -> SetupStep.TOUR.name
      intent.getBooleanExtra(REPLAY, false) -> SetupStep.WELCOME.name
      else -> KeyboardSettings.setupStep(this)
    }
    // SetupFlow.restore turns the stored name back into a step.
    step = SetupFlow.restore(restored)
    draft = savedInstanceState?.getString("draft") ?: ""

    WindowCompat.setDecorFitsSystemWindows(window, false)
    content = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(dp(24), dp(24), dp(24), dp(24))
    }
    // Pad for the system bars and the IME so the content stays reachable above the keyboard.
    scroll = ScrollView(this).apply {
      isFillViewport = true
      addView(content)
    }
    // Returns the insets unconsumed, so children still see them.
    ViewCompat.setOnApplyWindowInsetsListener(scroll) { view, insets ->
      val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime())
      view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
      insets
    }
    setContentView(scroll)
    val night = (resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
      android.content.res.Configuration.UI_MODE_NIGHT_YES
    WindowCompat.getInsetsController(window, scroll).apply {
      // Dark status and navigation icons are used only outside night mode, so they stay visible
      // against the background.
      isAppearanceLightStatusBars = !night
      isAppearanceLightNavigationBars = !night
    }

    progress = label("", 14f, R.color.on_surface_variant).apply {
      // A polite live region makes screen readers announce the new position text after each step
      // change.
      accessibilityLiveRegion = android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE
    }
    heading = label("", 27f).apply {
      typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
      setPadding(0, dp(12), 0, dp(12))
      ViewCompat.setAccessibilityHeading(this, true)
    }
    body = label("", 17f).apply { setLineSpacing(dp(3).toFloat(), 1f) }
    actions = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(0, dp(20), 0, 0)
    }
    content.addView(progress)
    content.addView(heading)
    content.addView(body)
    content.addView(actions)

    status = androidStatus()
    // The restored step is reconciled against the live keyboard state before the first render, so
    // a step the device has already satisfied is not shown as pending.
    render(SetupFlow.reconcile(step, status))
  }

  override fun onResume() {
    super.onResume()
    refreshStatus()
  }

  override fun onStart() {
    // Registered only while started and removed in onStop. Changes missed while stopped are picked
    // up by the refresh in onResume.
    super.onStart()
    contentResolver.registerContentObserver(
      Settings.Secure.getUriFor(Settings.Secure.DEFAULT_INPUT_METHOD),
      false,
      selectionObserver
    )
  }

  override fun onStop() {
    contentResolver.unregisterContentObserver(selectionObserver)
    super.onStop()
  }

  override fun onWindowFocusChanged(hasFocus: Boolean) {
    super.onWindowFocusChanged(hasFocus)
    // Regaining focus, for example after a dialog over this window closes, re-reads the status
    // even though onResume does not run.
    if (hasFocus) refreshStatus()
  }

  override fun onSaveInstanceState(outState: Bundle) {
    outState.putString("step", step.name)
    // Prefers the live field text, because draft is only updated when render runs.
    outState.putString("draft", tryInput?.text?.toString() ?: draft)
    super.onSaveInstanceState(outState)
  }

  @Deprecated("Deprecated in Java")
  override fun onBackPressed() {
    // Tour mode always closes instead of stepping back through the flow.
    if (SetupFlow.previous(step) == null || tourOnly) finish() else render(SetupFlow.previous(step)!!)
  }

  private fun androidStatus(): SetupStatus {
    val manager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // Enabled means any enabled input method belongs to this package.
    val enabled = manager.enabledInputMethodList.any { it.packageName == packageName }
    val selected = Settings.Secure.getString(contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD)
    // The default input method setting holds a component name. Requiring the slash right after the
    // package name keeps a different package whose name only begins with ours from matching. A
    // null setting counts as not selected.
    return SetupStatus(enabled, selected?.startsWith("$packageName/") == true)
  }

  private fun refreshStatus() {
    // Observer and focus callbacks can arrive before onCreate has built the views that render
    // writes to.
    if (!::actions.isInitialized) return
    val next = androidStatus()
    if (next == status) return
    status = next
    val reconciled = SetupFlow.reconcile(step, status)
    // Nothing is redrawn unless the status changed and reconciling it moves the step, so a
    // repeated callback does not reset the pane or its scroll position.
    if (reconciled != step) render(reconciled)
  }

  private fun render(requested: SetupStep) {
    // In tour mode the try pane is replaced by the tour pane.
    val requested = if (tourOnly && requested == SetupStep.TRY) SetupStep.TOUR else requested
    // Carry the practice text over to the next pane.
    draft = tryInput?.text?.toString() ?: draft
    // Hides the soft keyboard only when leaving for a pane without a practice field. A field that
    // is not attached has no window token and is skipped.
    if (requested != SetupStep.TRY && requested != SetupStep.TOUR) tryInput?.windowToken?.let {
      (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        .hideSoftInputFromWindow(it, 0)
    }
    tryInput = null
    step = requested
    // The tour never writes the persisted setup step, keyboard onboarding only.
    if (!tourOnly) {
      KeyboardSettings.setSetupStep(this, step.name)
    }
    val visibleSteps = SetupStep.entries.size
    // The denominator counts every step entry. With six entries, the step at ordinal 2 reads as
    // step 3 of 6.
    progress.text = if (tourOnly) "" else getString(R.string.setup_progress, step.ordinal + 1, visibleSteps)
    val (title, message) = when (step) {
      SetupStep.WELCOME -> R.string.walkthrough_welcome_title to R.string.walkthrough_welcome_body
      SetupStep.ENABLE -> R.string.step_enable_title to R.string.walkthrough_enable_body
      SetupStep.SELECT -> R.string.step_select_title to R.string.step_select_body
      SetupStep.TRY -> R.string.walkthrough_try_title to R.string.walkthrough_try_body
      SetupStep.TOUR -> R.string.tour_title to R.string.tour_body
      SetupStep.CONTROLS -> R.string.walkthrough_controls_title to R.string.walkthrough_controls_body
    }
    heading.setText(title)
    body.setText(message)
    actions.removeAllViews()

    // Shows the practice field between the completion line and its note.
    if (step == SetupStep.TRY) {
      actions.addView(label(getString(R.string.setup_done), 15f, R.color.primary))
      tryInput = EditText(this).apply {
        id = R.id.setup_try_input
        hint = getString(R.string.try_it_hint)
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
          InputType.TYPE_TEXT_FLAG_MULTI_LINE
        minLines = 2
        setTextColor(getColor(R.color.on_surface))
        setHintTextColor(getColor(R.color.on_surface_variant))
        textSize = 18f
        setText(draft)
      }
      actions.addView(tryInput, row())
      actions.addView(label(getString(R.string.walkthrough_try_note), 15f, R.color.on_surface_variant))
    }

    if (step == SetupStep.TOUR) {
      // Mark the tour seen as soon as it opens.
      KeyboardSettings.setTourSeen(this)
      tryInput = EditText(this).apply {
        hint = getString(R.string.try_it_hint)
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
          InputType.TYPE_TEXT_FLAG_MULTI_LINE
        minLines = 2
        setTextColor(getColor(R.color.on_surface))
        setHintTextColor(getColor(R.color.on_surface_variant))
        textSize = 18f
        // Keep practice text across rotation. The draft rides savedInstanceState
        // instead of the restored EditText.
        setText(draft)
      }
      actions.addView(tryInput, row())
      // Each tip is a medium-weight heading followed by its body text.
      for ((title, body) in TOUR_TIPS) {
        actions.addView(label(getString(title), 17f).apply {
          typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
          ViewCompat.setAccessibilityHeading(this, true)
        }, row().apply { topMargin = dp(18) })
        actions.addView(label(getString(body), 15f, R.color.on_surface_variant).apply {
          setLineSpacing(dp(2).toFloat(), 1f)
        }, row().apply { topMargin = dp(2) })
      }
      actions.addView(label(getString(R.string.tour_more), 14f, R.color.on_surface_variant),
        row().apply { topMargin = dp(18) })
    }

    if (step == SetupStep.CONTROLS) {
      // Each switch writes its setting immediately on toggle. Finish does not save anything extra.
      actions.addView(Switch(this).apply {
        text = getString(R.string.walkthrough_chime_toggle)
        textSize = 17f
        setTextColor(getColor(R.color.on_surface))
        minHeight = dp(48)
        isChecked = KeyboardSettings.neuralPredictions(this@SetupActivity)
        setOnCheckedChangeListener { _, checked ->
          KeyboardSettings.setNeuralPredictions(this@SetupActivity, checked)
        }
      }, row())
      // "Model on tap" opt-in.
      actions.addView(Switch(this).apply {
        text = getString(R.string.model_on_tap_title)
        textSize = 17f
        setTextColor(getColor(R.color.on_surface))
        minHeight = dp(48)
        isChecked = KeyboardSettings.modelOnTap(this@SetupActivity)
        setOnCheckedChangeListener { _, checked ->
          KeyboardSettings.setModelOnTap(this@SetupActivity, checked)
        }
      }, row().apply { topMargin = dp(8) })
      actions.addView(label(getString(R.string.model_on_tap_body), 15f, R.color.on_surface_variant))
      actions.addView(label(getString(R.string.walkthrough_privacy_body), 15f, R.color.on_surface_variant))
    }

    // The label follows the same cases as the click handler, but that handler re-reads the status
    // when tapped.
    val primary = when {
      step == SetupStep.ENABLE && !status.enabled -> R.string.step_enable_action
      step == SetupStep.SELECT && !status.ready -> R.string.step_select_action
      step == SetupStep.CONTROLS -> R.string.walkthrough_finish
      step == SetupStep.TOUR && tourOnly -> R.string.tour_done
      else -> R.string.walkthrough_continue
    }
    action(primary, primary = true) {
      // Re-reads the status at tap time, since the user may have changed the keyboard since the
      // last refresh.
      status = androidStatus()
      when {
        step == SetupStep.ENABLE && !status.enabled ->
          startActivity(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS))
        step == SetupStep.SELECT && status.enabled && !status.selected ->
          (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .showInputMethodPicker()
        // In tour mode with the keyboard ready, return straight to Settings.
        step == SetupStep.TOUR && tourOnly && status.ready -> openSettings()
        else -> SetupFlow.next(step, status)?.let(::render) ?: run {
          KeyboardSettings.setSetupComplete(this)
          openSettings()
        }
      }
    }

    // The tour pane in tour mode offers only the primary button.
    if (!tourOnly || step != SetupStep.TOUR) {
      // Relies on SetupFlow.previous giving a step for every step except WELCOME.
      if (step != SetupStep.WELCOME) action(R.string.walkthrough_back) {
        render(SetupFlow.previous(step)!!)
      }
      action(R.string.walkthrough_later) {
        openSettings()
      }
    }
    // Open each step at its top.
    scroll.post { scroll.scrollTo(0, 0) }
  }

  /**
   * CLEAR_TOP reuses an existing SettingsActivity in the task and closes whatever is above it.
   * Finishing here keeps back from returning to the walkthrough.
   */
  private fun openSettings() {
    startActivity(Intent(this, SettingsActivity::class.java)
      .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
      .putExtra(SKIP, true))
    finish()
  }

  /**
   * Buttons stack in call order, so in render the primary button comes first, then Back, then
   * Later.
   */
  private fun action(label: Int, primary: Boolean = false, onClick: () -> Unit) {
    actions.addView(Button(this).apply {
      setText(label)
      isAllCaps = false
      textSize = 16f
      minHeight = dp(48)
      setPadding(dp(18), dp(10), dp(18), dp(10))
      setTextColor(getColor(if (primary) R.color.on_primary else R.color.on_primary_container))
      background = GradientDrawable().apply {
        setColor(getColor(if (primary) R.color.primary else R.color.primary_container))
        cornerRadius = dp(20).toFloat()
      }
      // Drop the default elevation state animator so the buttons stay flat.
      stateListAnimator = null
      setOnClickListener { onClick() }
    }, row().apply { topMargin = dp(12) })
  }

  private fun label(value: String, size: Float, color: Int = R.color.on_surface) = TextView(this).apply {
    text = value
    textSize = size
    setTextColor(getColor(color))
  }

  /**
   * Returns new parameters on each call, so setting topMargin on one row never changes another.
   */
  private fun row() = LinearLayout.LayoutParams(
    LinearLayout.LayoutParams.MATCH_PARENT,
    LinearLayout.LayoutParams.WRAP_CONTENT
  )

  /**
   * Truncates toward zero. At density 2.625, 24 gives 63 and 3 gives 7.
   */
  private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}
