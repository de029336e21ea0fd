/*
 * Runs one inline-suggestion session at a time: request() builds the specs, response() installs a
 * fresh InlineAnswer and inflates each suggestion asynchronously, and attach() syncs the drawn
 * views into a row or column. The batch number guards against stale work, because show() and the
 * timeout both bump it, so any inflate callback holding an older value does nothing. Each state
 * change ends in onChanged(), so the owner can re-attach.
 */
package dev.localtype.keyboard

import android.content.Context
import android.graphics.drawable.Icon
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Size
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InlineSuggestionsRequest
import android.view.inputmethod.InlineSuggestionsResponse
import android.widget.LinearLayout
import android.widget.inline.InlinePresentationSpec
import androidx.autofill.inline.UiVersions
import androidx.autofill.inline.common.ImageViewStyle
import androidx.autofill.inline.common.TextViewStyle
import androidx.autofill.inline.common.ViewStyle
import androidx.autofill.inline.v1.InlineSuggestionUi

// The inline-suggestions session: builds the request, inflates up to 6
// chips from the response and places them in a chip row or column.
internal class InlineAutofill(
    private val context: Context,
    private val dp: (Int) -> Int,
    private val onChanged: () -> Unit,
    private val onTapped: () -> Unit = {},
) {
    private val handler = Handler(Looper.getMainLooper())
    // Inflate callbacks act only while this still equals the value captured in response().
    private var batch = 0
    private var answer = InlineAnswer<View>(emptyList())

    // Fails every chip still undrawn once the wait runs out, and orphans
    // the batch's later callbacks.
    private val giveUp =
        Runnable {
            batch++
            if (answer.giveUp()) {
                onChanged()
            }
        }

    fun request(
        uiExtras: Bundle,
        heightPx: Int,
        dark: Boolean,
        textColor: Int,
        hintColor: Int,
    ): InlineSuggestionsRequest {
        requests++
        clear()
        // Each chip is heightPx tall and between MIN_WIDTH_DP and MAX_WIDTH_DP wide; the style
        // bundle is set only when the host lists UI version 1.
        val spec =
            InlinePresentationSpec
                .Builder(Size(dp(MIN_WIDTH_DP), heightPx), Size(dp(MAX_WIDTH_DP), heightPx))
                .let { b ->
                    if (UiVersions.getVersions(uiExtras).contains(UiVersions.INLINE_UI_VERSION_1)) {
                        b.setStyle(style(dark, textColor, hintColor))
                    } else {
                        b
                    }
                }.build()
        // The platform applies the last spec to suggestions beyond the list, so every chip shares
        // this one.
        return InlineSuggestionsRequest
            .Builder(listOf(spec, spec, spec))
            .setMaxSuggestionCount(InlineRowRules.MAX_CHIPS)
            .build()
    }

    fun response(response: InlineSuggestionsResponse): Boolean {
        responses++
        val list = response.inlineSuggestions.take(InlineRowRules.MAX_CHIPS)
        // show() runs even for an empty list, so a response with no suggestions still removes the
        // old chips and notifies the owner.
        show(list.map { it.info.isPinned })
        if (list.isEmpty()) {
            return true
        }
        val b = batch
        val size = Size(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        list.forEachIndexed { i, suggestion ->
            suggestion.inflate(context, size, context.mainExecutor) { iv ->
                // Callbacks from an older batch are ignored.
                if (b != batch) {
                    return@inflate
                }
                if (iv != null) {
                    inflated++
                    iv.setOnClickListener { onTapped() }
                }
                // A null view marks index i failed, dropping it from count, unpinned and
                // ordered().
                answer.drawn(i, iv)
                onChanged()
            }
        }
        // This post is not removed when all chips arrive early; giveUp then finds nothing to fail.
        handler.postDelayed(giveUp, GIVE_UP_MS)
        return true
    }

    fun clear() {
        // A previous answer's views are taken out of their containers.
        if (answer.count > 0 || answer.ordered().isNotEmpty()) {
            // count includes indices still inflating, so a pending answer is also replaced by an
            // empty one here.
            show(emptyList())
        } else {
            // Nothing is visible, so only stale callbacks and the timeout are cut off, with no
            // change notification.
            batch++ // orphan any pending callbacks
            handler.removeCallbacks(giveUp)
        }
    }

    fun attach(row: InlineChipRow) {
        attachTo(row.chips) { w, h -> LinearLayout.LayoutParams(w, h).apply { marginEnd = dp(CHIP_GAP_DP) } }
        if (answer.ordered().isEmpty()) {
            row.scrollTo(0, 0)
        }
    }

    fun attach(column: InlineChipColumn) {
        attachTo(column.flow) { w, h -> ViewGroup.LayoutParams(w, h) }
        if (answer.ordered().isEmpty()) {
            column.scrollTo(0, 0)
        }
    }

    // Makes the container's children match ordered(): children not in the list are removed from
    // the end so unvisited indices stay put, then each view not already at its index is detached
    // from any parent and inserted there. Example: children [B, A], target [A, B]; at i=0 A is
    // removed, leaving [B], then added at 0, giving [A, B].
    private fun attachTo(
        container: ViewGroup,
        params: (Int, Int) -> ViewGroup.LayoutParams,
    ) {
        val vs = answer.ordered().map { it.first }
        for (i in container.childCount - 1 downTo 0) {
            if (container.getChildAt(i) !in vs) {
                container.removeViewAt(i)
            }
        }
        vs.forEachIndexed { i, v ->
            if (container.getChildAt(i) !== v) {
                (v.parent as? ViewGroup)?.removeView(v)
                val lp = v.layoutParams
                // Keeps the view's width and height, defaulting to WRAP_CONTENT, in params of the
                // container's own type.
                container.addView(v, i, params(lp?.width ?: ViewGroup.LayoutParams.WRAP_CONTENT, lp?.height ?: ViewGroup.LayoutParams.WRAP_CONTENT))
            }
        }
    }

    val count: Int get() = answer.count

    val unpinned: Int get() = answer.unpinned

    // One token per drawn view: left+widthxheight, the clip's left and right in brackets when set,
    // then p if pinned, for example 12+96x40[0,60]p.
    fun geometry(): String =
        answer.ordered().joinToString(" ") { (v, p) ->
            "${v.getLeft()}+${v.getWidth()}x${v.getHeight()}${v.clipBounds?.let { "[${it.left},${it.right}]" } ?: ""}${if (p) "p" else ""}"
        }

    val drawn: Int get() = answer.ordered().size

    // Request, response and inflation counters.
    var requests = 0
        private set
    var responses = 0
        private set
    var inflated = 0
        private set

    private fun show(next: List<Boolean>) {
        // The timeout must be cancelled before the swap, since the runnable reads answer when it
        // runs and would fail the new answer's undrawn chips early.
        batch++
        handler.removeCallbacks(giveUp)
        answer.ordered().forEach { (v, _) ->
            (v.parent as? ViewGroup)?.removeView(v)
        }
        answer = InlineAnswer(next)
        onChanged()
    }

    // Plain chips get 12 dp side padding and single-icon chips 8 dp, icons have no margins, and
    // the title and subtitle take textColor and hintColor.
    private fun style(
        dark: Boolean,
        textColor: Int,
        hintColor: Int,
    ): Bundle {
        val chipIcon =
            Icon.createWithResource(
                context,
                if (dark) R.drawable.inline_chip_dark else R.drawable.inline_chip_light,
            )
        val chip = ViewStyle.Builder().setBackground(chipIcon).setPadding(dp(12), 0, dp(12), 0).build()
        val iconStyle = ImageViewStyle.Builder().setLayoutMargin(0, 0, 0, 0).build()
        return UiVersions
            .newStylesBuilder()
            .addStyle(
                InlineSuggestionUi
                    .newStyleBuilder()
                    .setChipStyle(chip)
                    .setSingleIconChipStyle(
                        ViewStyle
                            .Builder()
                            .setBackground(chipIcon)
                            .setPadding(dp(8), 0, dp(8), 0)
                            .build(),
                    )
                    .setStartIconStyle(iconStyle)
                    .setEndIconStyle(iconStyle)
                    .setSingleIconChipIconStyle(iconStyle)
                    .setTitleStyle(
                        TextViewStyle
                            .Builder()
                            .setLayoutMargin(dp(6), 0, dp(6), 0)
                            .setTextColor(textColor)
                            .setTextSize(16f)
                            .build(),
                    ).setSubtitleStyle(
                        TextViewStyle
                            .Builder()
                            .setLayoutMargin(0, 0, dp(6), 0)
                            .setTextColor(hintColor)
                            .setTextSize(14f)
                            .build(),
                    ).build(),
            ).build()
    }

    private companion object {
        const val MIN_WIDTH_DP = 40
        const val MAX_WIDTH_DP = 280
        const val CHIP_GAP_DP = 6
        const val GIVE_UP_MS = 1500L
    }
}
