package dev.localtype.keyboard

import android.animation.ValueAnimator
import android.content.Context
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * The emoji mode: a grid of every emoji you can actually draw (see [EmojiPanelLayout]),
 * plus the tab strip that jumps around it, the narrow 🔍 button at its start, and
 * skin-tone selection.
 *
 * The grid is a RecyclerView rather than a plain scrolling container, so only the cells
 * on screen exist at once, however many there are.
 */
class EmojiPanel(
    private val context: Context,
    private val popup: SuggestionPopup,
    /** Decides how each emoji is shown, and remembers chosen tones. */
    private val tones: EmojiTones,
    /** Commits the chosen text — a single emoji, or a whole skin-toned ZWJ family. */
    private val onInsert: (String) -> Unit,
    /** Whether choosing a skin-toned emoji keeps it as its group's default. */
    private val remembersTone: () -> Boolean,
    /** 🔍: open emoji search. */
    private val onSearch: () -> Unit,
    /** ✕: close emoji search. */
    private val onSearchDone: () -> Unit,
) {
    private val metrics: DisplayMetrics = context.resources.displayMetrics
    private val toneNames = context.resources.getStringArray(R.array.emoji_tone_names)

    private var inventory = EmojiInventory.EMPTY
    private var recent: List<String> = emptyList()
    private var layout = EmojiPanelLayout(emptyList())

    // The 🔍 button, then one view per tab, in the layout's order.
    private val tabViews = LinkedHashMap<EmojiTab, TextView>()
    private val tabRow = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }

    /** Scrolls sideways when the tabs don't fit. */
    val header = HorizontalScrollView(context).apply {
        isHorizontalScrollBarEnabled = false
        // When the tabs' 48dp minimum widths fit, the row is stretched to the strip and the
        // weighted tabs share it evenly. When they don't fit, the row outgrows the strip and
        // scrolls.
        isFillViewport = true
        addView(tabRow, ViewGroup.LayoutParams(WRAP_CONTENT, MATCH_PARENT))
    }

    private val manager = Grid()
    /** Lays the grid out again from the current inventory, recents and tones. */
    private fun rebuild() {
        // Cell texts come from tones::display, so any change to remembered tones needs a rebuild
        // before the grid shows it.
        layout = EmojiPanelLayout.build(inventory, recent, tones::display)
        grid.adapter?.notifyDataSetChanged()
    }

    /** The tab selected in the header strip. */
    private var activeTab: EmojiTab? = null

    /**
     * The tab just jumped to by pressing it.
     *
     * While set, scrolling doesn't reselect tabs from the grid's position; the next scroll
     * that starts clears it.
     */
    private var jumpedTo: EmojiTab? = null

    val grid: RecyclerView = RecyclerView(context).apply {
        layoutManager = manager
        adapter = Adapter()
        // The grid's size comes from its frame, not its items, so data changes don't remeasure it.
        setHasFixedSize(true)
        // With no animator, a rebuild's notifyDataSetChanged redraws cells in place instead of
        // fading them.
        itemAnimator = null
        addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Any new scroll ends the jump.
                if (newState != RecyclerView.SCROLL_STATE_IDLE) jumpedTo = null
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Jumping puts the tab's first item at the top only when enough items follow it.
                // Near the end the grid stops short, its first visible item belongs to an earlier
                // tab, and reselecting here would move the highlight off the pressed tab.
                if (jumpedTo != null) return
                val first = manager.findFirstVisibleItemPosition()
                // NO_POSITION comes back while the grid has no items, e.g. before anything is
                // loaded.
                if (first != RecyclerView.NO_POSITION) select(layout.tabAt(first))
            }
        })
    }

    /** Nothing loaded yet (or it failed) — say so where the grid isn't. */
    private val unavailableNote = TextView(context).apply {
        textSize = 15f
        setTextColor(context.getColor(R.color.kb_on_key))
        gravity = Gravity.CENTER
        setPadding(dp(24), 0, dp(24), 0)
        visibility = GONE
        // Announced by a screen reader when it changes.
        accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
    }

    /** Grid and status message occupy the same area; the message shows exactly when the grid is gone. */
    val content = FrameLayout(context).apply {
        addView(grid, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        addView(unavailableNote, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    }

    private var loading = false
    /**
     * An empty inventory counts as not ready, whether it is still loading or failed.
     */
    private val ready get() = inventory.size > 0
    fun isEmpty(): Boolean = !ready

    /** Cached against the inventory AND map they came from, either of which can change first. */
    private var search: EmojiSearch? = null
    private var searchedInventory: EmojiInventory? = null
    private var searchedBoosts: Map<String, List<String>>? = null

    /** The cached matcher for the CURRENT inventory and map, building one if either moved. */
    private fun searchOver(boosts: Map<String, List<String>>): EmojiSearch {
        val cached = search
        // Compared by identity, not contents: a new inventory or boosts map object always builds a
        // new matcher, even when it holds the same entries.
        return if (cached == null || searchedInventory !== inventory || searchedBoosts !== boosts)
            EmojiSearch(inventory, boosts).also {
                search = it
                searchedInventory = inventory
                searchedBoosts = boosts
            }
        else cached
    }

    /** 🔍: opens search. */
    val searchButton: TextView = TextView(context).apply {
        text = SEARCH_GLYPH
        typeface = EmojiCatalog.typeface
        setTextSize(TypedValue.COMPLEX_UNIT_PX, glyphSize(TAB_GLYPH_SP, TAB_GLYPH_MAX_DP))
        gravity = Gravity.CENTER
        minWidth = dp(TAB_MIN_DP)
        contentDescription = context.getString(R.string.emoji_search)
        background = context.getDrawable(R.drawable.panel_tab_background)
        setOnClickListener { onSearch() }
    }

    /** The current search's matches. */
    private var found: List<EmojiInventory.Emoji> = emptyList()

    /** Shows the query being typed. */
    val queryView: TextView = TextView(context).apply {
        textSize = 16f
        setTextColor(context.getColor(R.color.kb_on_key))
        setHintTextColor(context.getColor(R.color.kb_hint))
        hint = context.getString(R.string.emoji_search)
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.START  // a long query shows what you just typed
        gravity = Gravity.CENTER_VERTICAL or Gravity.START
        setPadding(dp(12), 0, dp(2), 0)
        accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
    }

    private val results = RecyclerView(context).apply {
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        adapter = ResultsAdapter()
        setHasFixedSize(true)
        itemAnimator = null
    }

    /** Shown in place of the results when there are none, or nothing is loaded. */
    private val noResults = TextView(context).apply {
        text = context.getString(R.string.emoji_search_none)
        textSize = 13f
        setTextColor(context.getColor(R.color.kb_hint))
        gravity = Gravity.CENTER
        visibility = GONE
    }

    /**
     * The search bar: a [SEARCH_FIELD_DP] box holding the field and its ✕, and the results
     * taking what's left.
     */
    val searchBar = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        visibility = GONE
        ViewCompat.setAccessibilityPaneTitle(this, context.getString(R.string.emoji_search_title))

        addView(
            LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                background = context.getDrawable(R.drawable.panel_key_background)
                addView(queryView, LinearLayout.LayoutParams(0, MATCH_PARENT, 1f))
                addView(
                    ImageView(context).apply {
                        setImageResource(R.drawable.ic_dismiss)
                        scaleType = ImageView.ScaleType.CENTER
                        contentDescription = context.getString(R.string.emoji_search_close)
                        background = context.getDrawable(R.drawable.candidate_background)
                        setOnClickListener { onSearchDone() }
                    },
                    LinearLayout.LayoutParams(dp(TAB_MIN_DP), MATCH_PARENT),
                )
            },
            LinearLayout.LayoutParams(dp(SEARCH_FIELD_DP), MATCH_PARENT),
        )

        addView(
            FrameLayout(context).apply {
                addView(results, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                addView(noResults, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            },
            LinearLayout.LayoutParams(0, MATCH_PARENT, 1f),
        )
    }

    /** [EmojiSearch.names] over the current inventory; false while nothing is loaded. */
    fun names(query: String, boosts: Map<String, List<String>>): Boolean = ready && searchOver(boosts).names(query)

    fun hideSearch() {
        searchBar.visibility = GONE
        // Emptying found gives the results list zero items, so no old match stays behind for the
        // next search.
        found = emptyList()
        redrawResults()
        queryView.text = ""
        noResults.visibility = GONE
    }

    fun showSearch(query: String, boosts: Map<String, List<String>>) {
        found = searchOver(boosts).search(query)
        redrawResults()
        // New results start from their first match rather than keeping the previous list's offset.
        results.scrollToPosition(0)

        queryView.text = query
        val trimmed = query.trim()
        // What an empty result says depends on why it is empty: nothing matched, the
        // inventory is still loading, or loading failed.
        noResults.text = context.getString(
            when {
                ready -> R.string.emoji_search_none
                loading -> R.string.emoji_loading
                else -> R.string.emoji_load_failed
            },
        )
        // Hidden while ready with an empty query or some matches.
        noResults.visibility = if (ready && (trimmed.isEmpty() || found.isNotEmpty())) GONE else VISIBLE
        queryView.contentDescription = when {
            !ready -> context.getString(
                if (loading) R.string.emoji_search_loading else R.string.emoji_search_load_failed,
                trimmed.ifEmpty { context.getString(R.string.emoji_search) },
            )
            trimmed.isEmpty() -> context.getString(R.string.emoji_search)
            found.isEmpty() -> context.getString(R.string.emoji_search_no_results, trimmed)
            else -> context.resources.getQuantityString(
                R.plurals.emoji_search_results, found.size, trimmed, found.size,
            )
        }
        searchBar.visibility = VISIBLE
    }

    private fun redrawResults() {
        results.adapter?.notifyDataSetChanged()
    }

    fun show(inventory: EmojiInventory, recent: List<String>, loading: Boolean) {
        this.inventory = inventory
        this.loading = loading
        this.recent = recent
        rebuild()

        // An unready panel must say which of "fetching" and "failed" it is — a blank
        // grid that never changes reads as a dead button.
        unavailableNote.text = when {
            // No text is needed when ready, because the note is hidden.
            ready -> ""
            loading -> context.getString(R.string.emoji_loading)
            else -> context.getString(R.string.emoji_load_failed_retry)
        }
        unavailableNote.visibility = if (ready) GONE else VISIBLE
        // INVISIBLE rather than GONE keeps the grid in the layout pass, so it keeps its width and
        // column count while the note covers it.
        grid.visibility = if (ready) VISIBLE else INVISIBLE

        tabViews.clear()
        tabRow.removeAllViews()
        // removeAllViews above detaches the 🔍 button too, so it is added back first on every show.
        tabRow.addView(searchButton, LinearLayout.LayoutParams(0, MATCH_PARENT, 1f))
        for (tab in layout.tabs) {
            val view = tabView(tab)
            tabViews[tab] = view
            tabRow.addView(view, LinearLayout.LayoutParams(0, MATCH_PARENT, 1f))
        }

        // The order matters. Clearing activeTab lets the select below go through even when the
        // first tab is unchanged, and that repaints the freshly built tab views. Clearing jumpedTo
        // lets scrolling drive the selection again.
        jumpedTo = null
        activeTab = null
        // Stops any fling first; otherwise it would carry on from the reset position.
        grid.stopScroll()
        manager.scrollToPositionWithOffset(0, 0)
        header.scrollTo(0, 0)
        // Start on the first tab.
        select(layout.tabs.firstOrNull())
    }

    private fun tabView(tab: EmojiTab) = TextView(context).apply {
        text = tab.glyph
        typeface = EmojiCatalog.typeface
        setTextSize(TypedValue.COMPLEX_UNIT_PX, glyphSize(TAB_GLYPH_SP, TAB_GLYPH_MAX_DP))
        gravity = Gravity.CENTER
        minWidth = dp(TAB_MIN_DP)
        contentDescription = context.getString(tabLabel(tab))
        background = context.getDrawable(R.drawable.panel_tab_background)
        setOnClickListener { jumpTo(tab) }
    }

    private fun jumpTo(tab: EmojiTab) {
        // A negative position means the tab has no section in this layout, and the press does
        // nothing.
        val position = layout.tabPosition(tab).takeIf { it >= 0 } ?: return

        grid.stopScroll()
        manager.scrollToPositionWithOffset(position, 0)
        // Selected right away; [jumpedTo] keeps the landing position from reselecting.
        jumpedTo = tab
        select(tab)
    }

    private fun select(tab: EmojiTab?) {
        // Called on every scroll; only a change of tab does anything.
        if (tab === activeTab) return
        activeTab = tab
        for ((t, view) in tabViews) view.isSelected = t === tab
        val view = tabViews[tab ?: return] ?: return
        // Posted: freshly added tabs have no position until they are laid out.
        header.post { reveal(view) }
    }

    /** Scrolls the strip just enough to show [view]. */
    private fun reveal(view: View) {
        val visibleStart = header.scrollX
        val visibleEnd = visibleStart + header.width
        val target = when {
            // Example with a strip 300px wide scrolled to 100: a view at 50..130 scrolls to 50,
            // and one at 380..450 scrolls to 150 so that its right edge meets the strip's edge.
            view.left < visibleStart -> view.left
            view.right > visibleEnd -> view.right - header.width
            else -> return
        }
        // Glides, unless the system has animations turned off.
        if (ValueAnimator.areAnimatorsEnabled()) header.smoothScrollTo(target, 0) else header.scrollTo(target, 0)
    }

    /**
     * Shows the skin-tone popup for a toneable cell; false when the cell has none.
     *
     * Called from a held cell and from the cell's accessibility action.
     */
    private fun showTones(anchor: View, cell: EmojiPanelLayout.Cell?): Boolean {
        // From here on, the local tones is the emoji being toned; this.tones below is the
        // EmojiTones passed in.
        val tones = cell?.emoji?.takeIf { it.tones.isNotEmpty() } ?: return false
        KeyHaptics.perform(anchor, HapticFeedbackConstants.LONG_PRESS)

        // Base first, then the skin tones; the highlight marks the tone in the cell's text.
        val toneOnCell = EmojiInventory.toneOf(cell.text)
        popup.show(
            anchor,
            listOf(tones.value) + tones.tones,
            { describe(tones, EmojiInventory.toneOf(it)) },
            context.getString(R.string.emoji_skin_tones_action),
            toneOnCell,
        ) { chosen ->
            if (remembersTone()) this.tones.choose(tones, EmojiInventory.toneOf(chosen))
            onInsert(chosen)
            rebuild()
            redrawResults()  // a result may just have become its group's default tone
        }
        return true
    }

    /** What a cell IS, spoken the same everywhere it turns up: grid, recents, search hits. */
    private fun describe(emoji: EmojiInventory.Emoji, tone: Int): String {
        // Tone n is named by toneNames[n - 1]. Tone 0, or any value outside the array, gives the
        // plain name.
        val toneName = toneNames.getOrNull(tone - 1) ?: return emoji.name
        // No hard-coded order here — the locale's word order decides.
        return context.getString(R.string.emoji_with_tone, emoji.name, toneName)
    }

    /** The category's name: its own string when there is one, else the group's raw name. */
    private fun title(group: String?): String {
        // The null group is the recently used section.
        val raw = group ?: return context.getString(R.string.emoji_recent)
        // Only exact group names match. Any other group keeps its text, e.g. "A & B" is shown as
        // "A and B".
        val resource = when (raw) {
            "Smileys & Emotion" -> R.string.emoji_smileys
            "People & Body" -> R.string.emoji_people
            "Animals & Nature" -> R.string.emoji_animals
            "Food & Drink" -> R.string.emoji_food
            "Travel & Places" -> R.string.emoji_travel
            "Activities" -> R.string.emoji_activities
            "Objects" -> R.string.emoji_objects
            "Symbols" -> R.string.emoji_symbols
            "Flags" -> R.string.emoji_flags
            // A group with no string of its own keeps its name, with "&" spelled out.
            else -> return raw.replace("&", "and")
        }
        return context.getString(resource)
    }

    /** What each tab is called for a screen reader. */
    private fun tabLabel(tab: EmojiTab): Int = when (tab) {
        EmojiTab.RECENT -> R.string.emoji_recent
        EmojiTab.SMILEYS -> R.string.emoji_smileys_and_people
        EmojiTab.ANIMALS -> R.string.emoji_animals
        EmojiTab.FOOD -> R.string.emoji_food
        EmojiTab.TRAVEL -> R.string.emoji_travel
        EmojiTab.ACTIVITIES -> R.string.emoji_activities
        EmojiTab.OBJECTS -> R.string.emoji_objects
        EmojiTab.SYMBOLS -> R.string.emoji_symbols
        EmojiTab.FLAGS -> R.string.emoji_flags
    }

    /** The glyph size in pixels: [sp] scaled by the font setting, capped at [maxDp]. */
    private fun glyphSize(sp: Float, maxDp: Float): Float =
        minOf(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, metrics), maxDp * metrics.density)

    /**
     * Truncates, e.g. 12dp at density 2.625 is 31.5, which gives 31px.
     */
    private fun dp(value: Int) = (value * metrics.density).toInt()

    // RecyclerView recycles holders, so the cell a holder shows is looked up through its
    // position when needed rather than captured.
    private class Holder(val text: TextView) : RecyclerView.ViewHolder(text) {
        /** The tones action added to this holder's view, to remove before rebinding. */
        var tonesAction: Int = View.NO_ID
    }

    /** The grid cell a holder is bound to now, or null for a holder with no position. */
    private fun cellOf(holder: Holder): EmojiPanelLayout.Cell? =
        holder.bindingAdapterPosition.takeUnless { it == RecyclerView.NO_POSITION }
            ?.let(layout::cellAt)

    /** The search result at [position], shown with its current tone. */
    private fun resultAt(position: Int): EmojiPanelLayout.Cell? =
        found.getOrNull(position)?.let { EmojiPanelLayout.Cell(tones.display(it), it) }

    private fun resultOf(holder: Holder): EmojiPanelLayout.Cell? =
        holder.bindingAdapterPosition.takeUnless { it == RecyclerView.NO_POSITION }
            ?.let(::resultAt)

    /** The gestures every emoji cell has — grid and search results alike — given a way to
     * find the holder's cell at the time of the gesture. */
    private fun listen(holder: Holder, current: () -> EmojiPanelLayout.Cell?) {
        // The cell is looked up when the tap or hold happens, because a recycled holder may show a
        // different emoji than when the listener was set.
        holder.text.setOnClickListener { current()?.let { onInsert(it.text) } }
        KeyHaptics.onHold(holder.text) { anchor -> showTones(anchor, current()) }
    }

    /** Binds a cell's glyph, spoken description and tones action to [holder]. */
    private fun bindCell(
        holder: Holder,
        cell: EmojiPanelLayout.Cell,
        current: () -> EmojiPanelLayout.Cell?,
    ) {
        val text = holder.text
        text.text = cell.text
        text.contentDescription = describe(cell.emoji, EmojiInventory.toneOf(cell.text))
        val toneable = cell.emoji.tones.isNotEmpty()

        // A recycled holder may still carry the action from its previous cell.
        text.isLongClickable = toneable
        // addAccessibilityAction returns an id, and the action can only be removed through that
        // id. So the old action is removed before any new one is added, or a reused cell would
        // keep another emoji's action.
        if (holder.tonesAction != View.NO_ID) {
            ViewCompat.removeAccessibilityAction(text, holder.tonesAction)
            holder.tonesAction = View.NO_ID
        }
        if (toneable) {
            holder.tonesAction = ViewCompat.addAccessibilityAction(
                text, context.getString(R.string.emoji_skin_tones_action)
            ) { view, _ -> showTones(view, current()) }
        }
    }

    private fun headerView() = TextView(context).apply {
        textSize = 13f
        setTextColor(context.getColor(R.color.kb_hint))
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(10), dp(6), dp(10), dp(2))
        minHeight = dp(HEADER_MIN_DP)
        // a screen-reader user can navigate by headings
        ViewCompat.setAccessibilityHeading(this, true)
        layoutParams = RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
    }

    /** One emoji cell, with its glyph at the given size. */
    private fun cellView(glyphSp: Float = CELL_GLYPH_SP, glyphMaxDp: Float = CELL_GLYPH_MAX_DP) = TextView(context).apply {
        typeface = EmojiCatalog.typeface
        setTextSize(TypedValue.COMPLEX_UNIT_PX, glyphSize(glyphSp, glyphMaxDp))
        setTextColor(context.getColor(R.color.kb_on_key))
        gravity = Gravity.CENTER
        maxLines = 1  // ZWJ sequences are wide, not tall
        background = context.getDrawable(R.drawable.candidate_background)
        // Cells are 48dp tall and as wide as their column.
        layoutParams = RecyclerView.LayoutParams(MATCH_PARENT, dp(TAB_MIN_DP))
    }

    private inner class Adapter : RecyclerView.Adapter<Holder>() {
        override fun getItemCount() = layout.size

        override fun getItemViewType(position: Int) = if (layout.isHeader(position)) HEADER else CELL

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            if (viewType == HEADER) return Holder(headerView())
            // Listeners are set once per holder, when it is created, and find their cell through
            // cellOf at the time of the gesture.
            return Holder(cellView()).also { listen(it) { cellOf(it) } }
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            if (holder.itemViewType == HEADER) {
                // sectionAt gives an index into sections. A null group there is the recently used
                // section.
                holder.text.text = title(layout.sections[layout.sectionAt(position)].group)
            } else {
                layout.cellAt(position)?.let { bindCell(holder, it) { cellOf(holder) } }
            }
        }
    }

    /** The search results, one emoji per cell, in the search bar. */
    private inner class ResultsAdapter : RecyclerView.Adapter<Holder>() {
        override fun getItemCount() = found.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            // Results use the tab glyph size and a fixed 48dp width, so they scroll sideways in
            // one row.
            val view = cellView(TAB_GLYPH_SP, TAB_GLYPH_MAX_DP).apply {
                layoutParams = RecyclerView.LayoutParams(dp(TAB_MIN_DP), MATCH_PARENT)
            }
            return Holder(view).also { listen(it) { resultOf(it) } }
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            resultAt(position)?.let { bindCell(holder, it) { resultOf(holder) } }
        }
    }

    /**
     * Seven columns hold only until the first layout with a width.
     */
    inner class Grid : GridLayoutManager(context, EmojiPanelLayout.INITIAL_COLUMNS) {
        init {
            spanSizeLookup = object : SpanSizeLookup() {
                // A header fills a whole row, so each section's cells start on a new row.
                override fun getSpanSize(position: Int) = if (layout.isHeader(position)) spanCount else 1
            }.apply { isSpanIndexCacheEnabled = true }
        }

        override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
            // The column count follows the width, which is known at layout time.
            if (width > 0) {
                // The column count comes from the grid's pixel width and the density, on every
                // layout pass.
                val columns = EmojiPanelLayout.columns(width, metrics.density)
                if (columns != spanCount) spanCount = columns
            }
            super.onLayoutChildren(recycler, state)
        }

        /** Tells a screen reader the grid's rows and columns. */
        override fun onInitializeAccessibilityNodeInfo(
            recycler: RecyclerView.Recycler,
            state: RecyclerView.State,
            info: AccessibilityNodeInfoCompat,
        ) {
            super.onInitializeAccessibilityNodeInfo(recycler, state, info)
            info.setCollectionInfo(
                AccessibilityNodeInfoCompat.CollectionInfoCompat.obtain(
                    layout.rowCount(spanCount), spanCount, /* hierarchical */ false,
                    AccessibilityNodeInfoCompat.CollectionInfoCompat.SELECTION_MODE_NONE,
                )
            )
        }

        override fun onInitializeAccessibilityNodeInfoForItem(
            recycler: RecyclerView.Recycler,
            state: RecyclerView.State,
            host: View,
            info: AccessibilityNodeInfoCompat,
        ) {
            val position = getPosition(host)
            // A position outside the current layout, e.g. while the data is changing, gets the
            // default item info.
            if (position !in 0 until layout.size) {
                return super.onInitializeAccessibilityNodeInfoForItem(recycler, state, host, info)
            }

            // A header spans the whole row.
            val isHeader = layout.isHeader(position)
            info.setCollectionItemInfo(
                AccessibilityNodeInfoCompat.CollectionItemInfoCompat.obtain(
                    layout.rowOf(position, spanCount),
                    1,
                    layout.columnOf(position, spanCount),
                    if (isHeader) spanCount else 1,
                    isHeader,
                    false,
                )
            )
        }
    }

    private companion object {
        const val HEADER = 0
        const val CELL = 1

        /** The panel's measures. */
        const val HEADER_MIN_DP = 32
        const val CELL_GLYPH_MAX_DP = 36f
        const val CELL_GLYPH_SP = 26f
        const val TAB_GLYPH_MAX_DP = 30f
        const val TAB_GLYPH_SP = 22f
        const val TAB_MIN_DP = 48

        /** The width of the search field together with its ✕. */
        const val SEARCH_FIELD_DP = 140

        const val SEARCH_GLYPH = "🔍"
    }
}
