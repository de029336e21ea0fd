package dev.localtype.keyboard

import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

/** The saved-text drawer body: drawer-local heading, saved on top, copies below. */
class SavedTextPanel(
  private val context: Context,
  /** Commits a row's text into the draft. */
  private val onInsert: (String) -> Unit,
  /** Promotes a copy to the saved list. */
  private val onSave: (String) -> Unit,
  /** Removes a saved row. */
  private val onRemove: (String) -> Unit,
  /** Restores the most recently removed row. */
  private val onUndo: () -> Unit,
) {
  private val metrics: DisplayMetrics = context.resources.displayMetrics

  /** Drawer-owned title. */
  val header =
    TextView(context).apply {
      text = context.getString(R.string.saved_text)
      textSize = 16f
      setTextColor(context.getColor(R.color.kb_on_key))
      typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
      gravity = Gravity.CENTER_VERTICAL or Gravity.START
      setPadding(dp(8), 0, dp(8), 0)
      maxLines = 1
      ellipsize = TextUtils.TruncateAt.END
      ViewCompat.setAccessibilityHeading(this, true)
    }

  /**
   * Transient status + Undo. Fixed band height so the list doesn't jump when a change
   * begins or expires.
   */
  private val statusText =
    TextView(context).apply {
      textSize = 14f
      setTextColor(context.getColor(R.color.kb_on_key))
      gravity = Gravity.CENTER_VERTICAL
      setPadding(dp(12), 0, dp(8), 0)
      maxLines = 1
      ellipsize = TextUtils.TruncateAt.END
      // Each new status is announced by TalkBack.
      accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
    }

  private val undoButton =
    TextView(context).apply {
      text = context.getString(R.string.saved_text_undo)
      textSize = 15f
      setTextColor(context.getColor(R.color.kb_accent))
      typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
      gravity = Gravity.CENTER
      minWidth = dp(UNDO_MIN_DP)
      setPadding(dp(12), 0, dp(12), 0)
      background = context.getDrawable(R.drawable.candidate_background)
      setOnClickListener {
        tap(it) {
          // restoring is set only for the length of onUndo(), so only a show() reached during that
          // call counts as a restore.
          restoring = shownChange as? SavedTexts.Change.Removed
          onUndo()
          restoring = null
        }
      }
    }

  private val statusRow =
    LinearLayout(context).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
      visibility = View.GONE
      // The text takes the remaining width; when Undo is gone it spans the whole band.
      addView(statusText, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))
      addView(undoButton, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT))
    }

  private val rows =
    LinearLayout(context).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(dp(3), 0, dp(3), dp(4))
    }

  private val scroll =
    ScrollView(context).apply {
      // Rows stretch to at least the viewport height even when the lists are short.
      isFillViewport = true
      addView(rows, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
    }

  /** status band above the scroller, so transient status changes never move the list. */
  val content =
    LinearLayout(context).apply {
      orientation = LinearLayout.VERTICAL
      addView(statusRow, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(STATUS_DP)))
      // Zero height with weight 1 gives the scroller all height left after the fixed status band.
      addView(scroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
    }

  private var shownChange: SavedTexts.Change? = null
  private var restored = false
  private var statusToken = 0

  /** The removal an Undo is in flight for. */
  private var restoring: SavedTexts.Change.Removed? = null

  /** Lists and rows currently painted. */
  private var drawnSaved: List<String>? = null
  private var drawnCopies: List<String>? = null
  private val drawnRows = HashMap<RowKey, RowViews>()

  /**
   * Reopening starts at the top and forgets a past restore, so a stale "restored" status is not
   * repainted.
   */
  fun prepareToOpen() {
    scroll.scrollTo(0, 0)
    restored = false
  }

  /**
   * Re-paint after a list change and steer TalkBack's cursor:
   *  - while restoring: onto the restored row's Insert;
   *  - after a new removal: onto Undo;
   *  - after a new save: onto the newly saved row's Insert;
   *  - otherwise, when the lists were rebuilt, back onto the control that was explored.
   */
  fun show(
    saved: List<String>,
    copies: List<String>,
    change: SavedTexts.Change?,
  ) {
    // Snapshot the Undo marker first: onUndo() may repaint while it is still set, and the field is
    // cleared right after.
    val restoring = this.restoring
    // Compare against the change shown by the last paint, before showChange() overwrites
    // shownChange.
    val isNewChange = change != null && change != shownChange
    // A saved-list change that is not an Undo ends the "restored" status before it is painted
    // again.
    if (restoring == null && saved != drawnSaved) restored = false
    showChange(change, restoring != null)
    var target: View? = null
    // Only captured when the lists are about to be rebuilt.
    val lastFocused =
      if (saved == drawnSaved && copies == drawnCopies) {
        null
      } else {
        focusedControl()
      }
    // List equality is by content, so an unchanged repaint keeps the existing views and TalkBack's
    // place.
    if (saved != drawnSaved || copies != drawnCopies) rebuild(saved, copies)
    when {
      // A restored row always returns to the saved list, so look it up with saved = true.
      restoring != null -> target = drawnRows[RowKey(restoring.text, true)]?.insert
      isNewChange && change is SavedTexts.Change.Removed -> target = undoButton
      isNewChange && change is SavedTexts.Change.Saved -> drawnRows[RowKey(change.text, true)]?.insert?.let { target = it }
      // The Boolean says which control of the row was explored: true means its button, false its
      // text.
      lastFocused != null -> target = if (lastFocused.second) drawnRows[lastFocused.first]?.button else drawnRows[lastFocused.first]?.insert
    }
    TalkBackFocus.moveTo(target)
  }

  private fun rebuild(
    saved: List<String>,
    copies: List<String>,
  ) {
    drawnSaved = saved
    drawnCopies = copies
    drawnRows.clear()
    rows.removeAllViews()
    // The saved heading is always drawn; the empty note stands in for saved rows when there are
    // none.
    rows.addView(heading(R.string.saved_text_saved))
    if (saved.isEmpty()) rows.addView(note(R.string.saved_text_empty))
    saved.forEach { rows.addView(row(it, true)) }
    // With no copies, the recent section and its heading are left out entirely.
    if (copies.isEmpty()) return
    rows.addView(heading(R.string.saved_text_recent))
    copies.forEach { rows.addView(row(it, false)) }
  }

  /** The row control TalkBack is on, and whether it is the row's button. */
  private fun focusedControl(): Pair<RowKey, Boolean>? {
    // Only a TalkBack position inside the rows is restored; elsewhere nothing is captured.
    if (!TalkBackFocus.isExploring(rows)) return null
    for ((key, views) in drawnRows) {
      if (TalkBackFocus.isOn(views.insert)) return key to false
      if (TalkBackFocus.isOn(views.button)) return key to true
    }
    return null
  }

  private fun showChange(
    change: SavedTexts.Change?,
    restoredNow: Boolean,
  ) {
    // A new change clears "restored"; with no change, an Undo sets it; otherwise it keeps its
    // value across repaints.
    if (change != null) restored = false else if (restoredNow) restored = true
    val message =
      when {
        // Removal takes priority, any other change reads as saved, and "restored" shows only when
        // no change is pending.
        change is SavedTexts.Change.Removed -> R.string.saved_text_removed_status
        change != null -> R.string.saved_text_saved_status
        restored -> R.string.saved_text_restored_status
        else -> null
      }
    statusRow.visibility = if (message == null) View.GONE else View.VISIBLE
    undoButton.visibility = if (change is SavedTexts.Change.Removed) View.VISIBLE else View.GONE
    // Announce only a new change or a fresh restore.
    val announce = message != null && (change != shownChange || restoredNow)
    shownChange = change
    // Hiding the band also bumps the token, so a fill still queued from an earlier status is
    // dropped.
    if (message == null) statusToken++
    if (!announce) return
    val status = context.getString(message!!)
    // Briefly empty first so the new string is a change the live region reports, then
    // read -- the token keeps a delayed fill from landing over a newer status.
    statusText.text = ""
    val token = ++statusToken
    statusText.post { if (statusToken == token) statusText.text = status }
  }

  private fun row(
    text: String,
    saved: Boolean,
  ): View {
    lateinit var insert: View
    lateinit var action: View
    return LinearLayout(context).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
      insert =
        TextView(context).apply {
          // At most 200 characters, further cut to two lines with an ellipsis.
          this.text = SavedTexts.preview(text, PREVIEW_CHARS)
          textSize = 15f
          setTextColor(context.getColor(R.color.kb_on_key))
          maxLines = 2
          ellipsize = TextUtils.TruncateAt.END
          gravity = Gravity.CENTER_VERTICAL
          minHeight = dp(ROW_MIN_DP)
          setPadding(dp(12), dp(8), dp(12), dp(8))
          background = context.getDrawable(R.drawable.panel_key_background)
          setOnClickListener { onInsert(text) }
          // The click action is announced as inserting the text.
          ViewCompat.replaceAccessibilityAction(
            this,
            AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK,
            context.getString(R.string.saved_text_insert),
            null,
          )
        }
      addView(insert, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
      // The button's description quotes only the first 40 characters.
      val label = SavedTexts.preview(text, LABEL_CHARS)
      action =
        ImageView(context).apply {
          setImageResource(if (saved) R.drawable.ic_delete else R.drawable.ic_bookmark)
          scaleType = ImageView.ScaleType.CENTER
          background = context.getDrawable(R.drawable.candidate_background)
          contentDescription =
            context.getString(
              if (saved) R.string.saved_text_remove else R.string.saved_text_save,
              label,
            )
          setOnClickListener { tap(it) { if (saved) onRemove(text) else onSave(text) } }
        }
      addView(action, LinearLayout.LayoutParams(dp(BUTTON_DP), dp(BUTTON_DP)))
      // Keys are text plus section, so the same text can sit in both lists; a duplicate within one
      // list maps to its last row.
      drawnRows[RowKey(text, saved)] = RowViews(insert, action)
    }
  }

  private data class RowKey(val text: String, val saved: Boolean)

  private class RowViews(val insert: View, val button: View)

  private fun heading(label: Int) =
    TextView(context).apply {
      text = context.getString(label)
      textSize = 13f
      setTextColor(context.getColor(R.color.kb_hint))
      gravity = Gravity.CENTER_VERTICAL
      setPadding(dp(10), dp(6), dp(10), dp(2))
      minHeight = dp(HEADING_MIN_DP)
      ViewCompat.setAccessibilityHeading(this, true)
    }

  private fun note(label: Int) =
    TextView(context).apply {
      text = context.getString(label)
      textSize = 14f
      setTextColor(context.getColor(R.color.kb_hint))
      setPadding(dp(10), dp(4), dp(10), dp(8))
    }

  /** Haptic feedback on the tapped view, then the action. */
  private fun tap(
    view: View,
    action: () -> Unit,
  ) {
    KeyHaptics.perform(view, HapticFeedbackConstants.KEYBOARD_PRESS)
    action()
  }

  /**
   * Truncates: at density 2.625, 48 dp gives 126 px and 3 dp gives 7 px.
   */
  private fun dp(value: Int) = (value * metrics.density).toInt()

  private companion object {
    /** Characters of a row's text shown in the row. */
    const val PREVIEW_CHARS = 200

    /** Characters of a row's text quoted in its button's description. */
    const val LABEL_CHARS = 40
    const val ROW_MIN_DP = 52
    const val STATUS_DP = 48
    // 48 dp matches the usual minimum touch-target size.
    const val BUTTON_DP = 48
    const val HEADING_MIN_DP = 32
    const val UNDO_MIN_DP = 64
  }
}
