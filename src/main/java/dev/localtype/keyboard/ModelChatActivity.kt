/*
 * Runs a chat screen whose views are all built in code: it polls model availability while visible,
 * sends typed messages to the model, and shows replies as bubbles. The transcript and the
 * in-flight reply live in a retained Conversation, which onRetainNonConfigurationInstance hands to
 * the next instance. The new instance re-attaches its showReply callback and rebuilds the bubbles
 * from the transcript. Availability reports flow into showAvailability, which updates the status
 * line, the setup card and the composer, and feeds canAsk, which gates sending. A pending reply
 * appears as a placeholder bubble whose two text views are kept and filled in later by showReply.
 */
package dev.localtype.keyboard

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Chat with the on-device model from inside the app.
 */
class ModelChatActivity : Activity() {

    /** Keeps the fragile bits of the conversation across configuration
     * changes. */
    private class Conversation {
        /**
         * Transcript in send order. sendMessage appends the person's line right away and the reply
         * coroutine appends the answer, and render redraws every bubble from this list.
         */
        val lines = ArrayList<ChatLine>()
        /**
         * Non-null while a reply is awaited. This blocks a second send, keeps the send button
         * disabled and makes render add a placeholder bubble. The coroutine nulls it just before
         * invoking onReply.
         */
        var pending: Job? = null
        /**
         * Label captured at send time, so a placeholder redrawn after rotation still shows the
         * model that was asked.
         */
        var pendingModel: String? = null
        /**
         * Points at the current instance's showReply. onDestroy clears it so a finished coroutine
         * never touches views of a destroyed activity, and onCreate sets it again.
         */
        var onReply: ((ChatLine) -> Unit)? = null

        /** Outlives screen rotations, so an in-flight generation survives
         * until its reply lands in `lines`. */
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    }

    private lateinit var conversation: Conversation
    private lateinit var providers: List<FoundationModelProvider>

    private lateinit var status: TextView
    private lateinit var messages: LinearLayout
    private lateinit var scroll: ScrollView
    private lateinit var intro: TextView
    private lateinit var input: EditText
    private lateinit var send: Button
    private lateinit var inputRow: LinearLayout

    /**
     * Starts as CHECKING, so canAsk is false and sending is disabled until the first report
     * arrives.
     */
    private var availability = ModelChat.Availability(ModelChat.State.CHECKING)

    /**
     * Scope for availability polling only. Unlike the conversation's scope, it is cancelled on
     * every destroy, rotations included.
     */
    private val screenScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * True between onStart and onStop, so a checkModels call from showReply while the screen is
     * stopped does nothing.
     */
    private var started = false
    private var checking: Job? = null
    private lateinit var setupCard: LinearLayout
    private lateinit var setupTitle: TextView
    private lateinit var setupBody: TextView
    private lateinit var setupAction: Button
    /**
     * Speaker and body views of the current placeholder bubble. They are null when no placeholder
     * is on screen or after render has discarded the old views.
     */
    private var pendingLabel: TextView? = null
    private var pendingBody: TextView? = null

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Applies the locale override only when SettingsLocale returns a configuration; otherwise
        // the base context is used unchanged.
        SettingsLocale.configuration(base)?.let(::applyOverrideConfiguration)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After a rotation this picks up the previous instance's Conversation, including its
        // running reply. On a fresh start it creates an empty one.
        conversation = (lastNonConfigurationInstance as? Conversation) ?: Conversation()
        providers = FoundationModelProviderFactory.chatProviders(this)

        if (Build.VERSION.SDK_INT >= 33) {
            // From API 33, keeps the chat contents out of the thumbnail shown in the recent apps
            // list.
            setRecentsScreenshotEnabled(false)
        }

        // Draws behind the system bars; the insets listener below then pads the root so that
        // content stays clear of them.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Keep the composer above the keyboard edge-to-edge.
            ViewCompat.setOnApplyWindowInsetsListener(this) { view, windowInsets ->
                val b = windowInsets.getInsets(
                    WindowInsetsCompat.Type.systemBars() or
                        WindowInsetsCompat.Type.ime(),
                )
                // Pads by the union of system bar and keyboard insets and returns the insets
                // unconsumed. This lifts the input row when the IME opens.
                view.setPadding(b.left, b.top, b.right, b.bottom)
                windowInsets
            }
        }
        setContentView(root)
        // Dark mode picks light bar icons off, so the icons stay readable against the background.
        val dark = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
        WindowCompat.getInsetsController(window, root)
            .apply { isAppearanceLightStatusBars = !dark; isAppearanceLightNavigationBars = !dark }

        LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(8), dp(16), dp(8))
            addView(
                button(getString(R.string.model_chat_back), primary = false).apply {
                    contentDescription = getString(R.string.model_chat_back_description)
                    setOnClickListener { finish() }
                },
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ),
            )
            addView(text(getString(R.string.model_chat_title), 22f, R.color.on_surface, bold = true).apply {
                setPadding(0, dp(12), 0, 0)
                ViewCompat.setAccessibilityHeading(this, true)
            })
            status = text(getString(R.string.model_chat_checking), 14f, R.color.on_surface_variant).apply {
                setPadding(0, dp(4), 0, 0)
                accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            }
            addView(status)
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
            root.addView(this, LinearLayout.LayoutParams(-1, -2))
        }

        messages = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), 0, dp(16), dp(16))
        }
        scroll = ScrollView(this).apply {
            isFillViewport = true
            addView(messages)
        }
        // Zero height with weight 1 makes the scroll area fill whatever space the header and input
        // row leave.
        root.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))

        // Created once and reused. render re-adds it and sendMessage removes it when the first
        // message goes out.
        intro = text(getString(R.string.model_chat_intro), 14f, R.color.on_surface_variant).apply {
            setLineSpacing(dp(2).toFloat(), 1f)
            setPadding(dp(16), dp(14), dp(16), dp(14))
            background = rounded(R.color.card, 18)
        }

        setupCard = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(14), dp(16), dp(14))
            background = rounded(R.color.card, 18)
        }
        setupTitle = text("", 16f, R.color.on_surface, bold = true)
        setupBody = text("", 14f, R.color.on_surface_variant).apply {
            setLineSpacing(dp(2).toFloat(), 1f)
            setPadding(0, dp(4), 0, dp(12))
        }
        setupAction = button("", primary = true).apply {
            // The same click handler serves both the setup and the failed state. It reports
            // RESULT_OK and closes, so the caller decides what to do next.
            setOnClickListener { setResult(RESULT_OK); finish() }
        }
        setupCard.addView(setupTitle)
        setupCard.addView(setupBody)
        setupCard.addView(setupAction, LinearLayout.LayoutParams(-2, -2))

        inputRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.BOTTOM
            setPadding(dp(16), dp(8), dp(16), dp(12))
            input = EditText(this@ModelChatActivity).apply {
                hint = getString(R.string.model_chat_hint)
                setTextColor(getColor(R.color.on_surface))
                setHintTextColor(getColor(R.color.on_surface_variant))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                minHeight = dp(48)
                maxLines = 4
                inputType =
                    InputType.TYPE_CLASS_TEXT or
                    InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
                    InputType.TYPE_TEXT_FLAG_MULTI_LINE
                // Asks the keyboard not to learn from what is typed here.
                imeOptions = EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
                // Caps a message at ModelChat.MAX_MESSAGE_CHARS while typing.
                filters = arrayOf(InputFilter.LengthFilter(ModelChat.MAX_MESSAGE_CHARS))
                addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
                    // Re-evaluates the send button after every edit, so it turns off as soon as
                    // the field is blank.
                    override fun afterTextChanged(s: Editable?) = updateSend()
                })
            }
            addView(input, LinearLayout.LayoutParams(0, -2, 1f))
            send = button(getString(R.string.model_chat_send), primary = true).apply {
                setOnClickListener { sendMessage() }
            }
            addView(
                send,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply { marginStart = dp(8) },
            )
            root.addView(this, LinearLayout.LayoutParams(-1, -2))
        }

        // Attaches the callback before render, so a reply from a coroutine retained across
        // rotation reaches this instance.
        conversation.onReply = ::showReply
        // The first render runs while availability is still CHECKING, so an empty transcript shows
        // the intro card.
        render()
        updateSend()
    }

    override fun onStart() {
        super.onStart()
        started = true
        // Polling restarts each time the screen becomes visible.
        checkModels()
    }

    override fun onStop() {
        started = false
        // Stops polling while the screen is not visible.
        checking?.cancel()
        checking = null
        super.onStop()
    }

    /** Hands the conversation to the next instance across configuration
     * changes. */
    override fun onRetainNonConfigurationInstance(): Any = conversation

    override fun onDestroy() {
        screenScope.cancel()
        conversation.onReply = null
        // isChangingConfigurations tells a rotation apart from a real finish. Only a real finish
        // discards the conversation.
        if (!isChangingConfigurations) {
            // Finished for good, not a rotation: stop the pending reply
            // and drop the transcript.
            conversation.scope.cancel()
            conversation.lines.clear()
        }
        super.onDestroy()
    }

    private fun checkModels() {
        if (!started) return
        // Cancels any earlier poll, so only one check loop runs at a time.
        checking?.cancel()
        checking = screenScope.launch {
            // Each availability report goes to showAvailability, with a poll interval of
            // CHECK_INTERVAL_MS.
            ModelChat.checkUntilSettled(providers, pollMs = CHECK_INTERVAL_MS, onEach = ::showAvailability)
        }
    }

    private fun showAvailability(next: ModelChat.Availability) {
        // Records the old setup state before overwriting, so render runs only when the setup card
        // must appear or disappear.
        val wasSettingUp = needsSetup(availability)
        availability = next
        // An index outside providers yields a null provider, and therefore an empty name in the
        // messages below.
        val provider = providers.getOrNull(next.index)
        val name = provider?.label.orEmpty()
        val line = when (next.state) {
            ModelChat.State.CHECKING -> getString(R.string.model_chat_checking)

            ModelChat.State.READY -> getString(R.string.model_chat_ready, name)

            // A SystemModelDownloader provider gets the download message instead of the generic
            // loading one with the model's name.
            ModelChat.State.LOADING -> if (provider is SystemModelDownloader) {
                getString(R.string.model_chat_nano_downloading)
            } else {
                getString(R.string.model_chat_loading, name)
            }

            ModelChat.State.FAILED -> getString(R.string.model_chat_failed, name)

            ModelChat.State.NOT_SET_UP -> getString(R.string.model_chat_none)
        }
        // Sets the text only when it changed, so repeated identical polls are not re-announced
        // through the polite live region.
        if (status.text.toString() != line) status.text = line

        if (next.state == ModelChat.State.FAILED) {
            setupTitle.text = getString(R.string.model_chat_failed, name)
            setupBody.text = getString(R.string.model_chat_failed_body, name)
            setupAction.text = getString(R.string.model_chat_check_action)
        } else {
            setupTitle.text = getString(R.string.model_chat_setup_title)
            setupBody.text = getString(R.string.model_chat_setup_body)
            setupAction.text = getString(R.string.model_chat_setup_action)
        }
        // Hides the composer while setup is needed or the model has failed.
        inputRow.visibility = if (needsSetup(next)) View.GONE else View.VISIBLE
        // For example, a change from CHECKING to NOT_SET_UP re-renders, drops the intro and adds
        // the setup card. Two reports of READY in a row do not re-render.
        if (needsSetup(next) != wasSettingUp) render()
        updateSend()

    }

    private fun needsSetup(value: ModelChat.Availability): Boolean =
        value.state == ModelChat.State.NOT_SET_UP || value.state == ModelChat.State.FAILED

    /**
     * READY always allows asking. LOADING allows it unless the chosen provider is a
     * SystemModelDownloader. CHECKING, FAILED and NOT_SET_UP never do.
     */
    private fun canAsk(): Boolean =
        when (availability.state) {
            ModelChat.State.READY -> true
            ModelChat.State.LOADING -> providers.getOrNull(availability.index) !is SystemModelDownloader
            else -> false
        }

    private fun updateSend() {
        // Returns early if it is called before onCreate has created the send button.
        if (!::send.isInitialized) return
        // Sending needs three things: a usable model, no reply in flight and non-blank input.
        val enabled = canAsk() && conversation.pending == null && !input.text.isNullOrBlank()
        send.isEnabled = enabled
        send.alpha = if (enabled) 1f else 0.5f
    }

    private fun render() {
        // Rebuilds from scratch. The old placeholder views are gone, so their references are
        // dropped, and addPending sets them again if a reply is still pending.
        messages.removeAllViews()
        pendingBody = null
        pendingLabel = null

        // The intro appears only for an empty transcript outside the setup states.
        if (conversation.lines.isEmpty() && !needsSetup(availability)) {
            messages.addView(intro, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
        }
        conversation.lines.forEach(::addLine)
        if (conversation.pending != null) addPending()

        if (needsSetup(availability)) {
            messages.addView(setupCard, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
        }
        scrollToEnd()
    }

    private fun sendMessage() {
        val text = input.text.toString().trim()
        // Also guards against taps that race the button state. Blank text, a pending reply or an
        // unusable model all do nothing.
        if (text.isEmpty() || conversation.pending != null || !canAsk()) return
        input.text.clear()

        val line = ChatLine(ChatLine.Kind.PERSON, text)
        // Copies the conversation, providers and label into locals, so the coroutine below holds
        // no reference to this activity. It reaches the screen only through chat.onReply.
        val chat = conversation
        val providers = providers
        val modelIndex = availability.index
        val modelLabel = providers.getOrNull(modelIndex)?.label
        chat.lines.add(line)
        chat.pendingModel = modelLabel

        messages.removeView(intro)
        addLine(line)
        // A snapshot of the transcript, including the new line, so later changes to lines do not
        // alter what is sent.
        val transcript = chat.lines.toList()
        chat.pending = chat.scope.launch {
            // A null answer becomes a NOTE line with empty text, which addLine and showReply
            // display as the no-answer message.
            val reply = ModelChat.answer(providers, transcript)
                ?: ChatLine(ChatLine.Kind.NOTE, "", modelLabel)
            chat.lines.add(reply)
            // pending is cleared before the callback runs, so the updateSend call inside showReply
            // can re-enable sending.
            chat.pending = null
            // If no activity is attached at this moment, the reply stays only in lines and shows
            // up at the next render.
            chat.onReply?.invoke(reply)
        }
        // The placeholder goes below the person's bubble just added.
        addPending()
        updateSend()
        scrollToEnd()
    }

    private fun showReply(reply: ChatLine) {
        val label = pendingLabel
        val body = pendingBody
        // Missing placeholder references mean render has run since the send.
        if (label == null || body == null) {
            // The view that owned the placeholder was rebuilt mid-flight;
            // the reply is already in the transcript, so redraw from it.
            render()
            return
        }
        pendingLabel = null
        pendingBody = null
        // Falls back to the generic model name when the reply carries no label.
        label.text = reply.model ?: getString(R.string.model_chat_model)
        if (reply.kind == ChatLine.Kind.NOTE) {
            body.setTextColor(getColor(R.color.on_surface_variant))
            body.text = getString(R.string.model_chat_no_answer)
        } else {
            body.setTextColor(getColor(R.color.on_surface))
            body.text = reply.text
        }
        updateSend()
        scrollToEnd()
        // Refresh availability after each reply.
        checkModels()
    }

    private fun addLine(line: ChatLine) {
        when (line.kind) {
            ChatLine.Kind.PERSON ->
                addBubble(fromPerson = true, who = getString(R.string.model_chat_you), what = line.text)

            ChatLine.Kind.MODEL ->
                addBubble(fromPerson = false, who = line.model ?: getString(R.string.model_chat_model), what = line.text)

            ChatLine.Kind.NOTE ->
                addBubble(
                    fromPerson = false,
                    who = line.model ?: getString(R.string.model_chat_model),
                    what = getString(R.string.model_chat_no_answer),
                    note = true,
                )
        }
    }

    private fun addPending() {
        // Uses the label captured at send time, so the placeholder matches the model that is
        // answering.
        val who = conversation.pendingModel ?: getString(R.string.model_chat_model)
        val what = getString(R.string.model_chat_thinking)
        // note gives the muted colour and live makes a polite live region, so screen readers
        // announce the body when showReply fills it in.
        val (label, body) = addBubble(fromPerson = false, who = who, what = what, note = true, live = true)
        pendingLabel = label
        pendingBody = body
    }

    private fun addBubble(
        fromPerson: Boolean,
        who: String,
        what: String,
        note: Boolean = false,
        live: Boolean = false,
    ): Pair<TextView, TextView> {
        // The speaker name uses the container colour in the person's bubbles and the primary
        // colour in the model's.
        val speaker = text(who, 12f, if (fromPerson) R.color.on_primary_container else R.color.primary, bold = true)
        val words = text(
            what,
            16f,
            when {
                fromPerson -> R.color.on_primary_container
                note -> R.color.on_surface_variant
                else -> R.color.on_surface
            },
        ).apply {
            setLineSpacing(dp(2).toFloat(), 1f)
            // Cap bubbles at 78% of the screen width.
            maxWidth = (resources.displayMetrics.widthPixels * 0.78f).toInt()
        }
        val bubble = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(14), dp(10), dp(14), dp(10))
            background = rounded(if (fromPerson) R.color.primary_container else R.color.card, 18)
            ViewCompat.setScreenReaderFocusable(this, true)
            if (live) accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            addView(speaker)
            addView(words, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(2) })
        }
        messages.addView(
            bubble,
            LinearLayout.LayoutParams(-2, -2).apply {
                // Person bubbles align to the end edge and model bubbles to the start edge, which
                // mirrors correctly in right-to-left layouts.
                gravity = if (fromPerson) Gravity.END else Gravity.START
                topMargin = dp(8)
            },
        )
        // Returns the two text views, so addPending can fill them in once the reply arrives.
        return speaker to words
    }

    private fun scrollToEnd() {
        // Posted so it runs after layout, when messages.bottom includes bubbles that were just
        // added.
        scroll.post { scroll.smoothScrollTo(0, messages.bottom) }
    }

    private fun text(value: String, sizeSp: Float, color: Int, bold: Boolean = false) =
        TextView(this).apply {
            text = value
            setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
            setTextColor(getColor(color))
            // Bold is done with the medium sans-serif family rather than a bold style.
            if (bold) typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        }

    private fun button(label: String, primary: Boolean) =
        Button(this).apply {
            text = label
            minHeight = dp(48)
            isAllCaps = false
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            setTextColor(getColor(if (primary) R.color.on_primary else R.color.on_primary_container))
            // Primary buttons get the filled primary colour and the others the lighter container
            // colour, with 22dp corners.
            background = rounded(if (primary) R.color.primary else R.color.primary_container, 22)
            // Drop the platform's press elevation animation; the color
            // change is feedback enough.
            stateListAnimator = null
            setPadding(dp(20), 0, dp(20), 0)
        }

    private fun rounded(color: Int, radiusDp: Int) =
        GradientDrawable().apply {
            setColor(getColor(color))
            cornerRadius = dp(radiusDp).toFloat()
        }

    /**
     * Truncates toward zero. For example, 16 at density 2.75 gives 44 pixels.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    private companion object {
        /** Delay between availability checks. */
        const val CHECK_INTERVAL_MS = 1000L
    }
}
