/*
 * Maps keyboard state to notice decisions: the area that shows a notice for the open panel, how
 * large two-line text may be, and the message an insertion outcome produces, if any. Every
 * function is pure and keeps no shared state, so callers may use them in any order. For example,
 * twoLineSize(20f, 50f, 40f) finds that the two lines overflow, and it returns floor(20 * 40 / 50)
 * = 16.
 */
package dev.localtype.keyboard

import kotlin.math.floor

/**
 * The decisions behind the keyboard's notices, kept pure so they can be tested.
 */
object NoticeRules {

    /**
     * Where a notice appears: the status row when no panel is open, the Saved
     * title on the Saved panel, and over the header on any other panel.
     */
    enum class Place { STATUS_ROW, SAVED_TITLE, OVER_HEADER }

    /**
     * The when is an expression with no else branch, so it compiles only while it covers every
     * panel value, and a new panel must be given a place here.
     */
    fun place(panel: KeyboardPanel?): Place = when (panel) {
        null -> Place.STATUS_ROW
        KeyboardPanel.SAVED -> Place.SAVED_TITLE
        KeyboardPanel.EMOJI,
        KeyboardPanel.TOOLS,
        KeyboardPanel.ARROWS,
        KeyboardPanel.CONTACTS,
        KeyboardPanel.PASSWORDS,
        KeyboardPanel.SYMBOLS,
        KeyboardPanel.TEXT_EFFECTS,
        -> Place.OVER_HEADER
    }

    /**
     * The size at which [twoLines] fits [available], and at most [size]: the
     * size is kept when the notice already fits, and shrunk in proportion when
     * it would not.
     */
    fun twoLineSize(size: Float, twoLines: Float, available: Float): Float =
        if (twoLines <= available) size else floor(size * available / twoLines)

    /**
     * Only APPLIED produces no notice. UNVERIFIED and UNCHANGED share one message, so the user
     * cannot tell these two outcomes apart.
     */
    fun message(outcome: VerifiedWordTransaction.Insertion): Message? = when (outcome) {
        VerifiedWordTransaction.Insertion.APPLIED -> null
        VerifiedWordTransaction.Insertion.UNVERIFIED,
        VerifiedWordTransaction.Insertion.UNCHANGED,
        -> Message.UNVERIFIED
        VerifiedWordTransaction.Insertion.REJECTED -> Message.REFUSED
    }

    /**
     * What the keyboard can say.
     */
    enum class Message {
        REFUSED,
        UNVERIFIED,
        SWIPE_OFF_HERE,
        SWIPE_NEW_WORD,
        SWIPE_SELECTION,
        SWIPE_LANGUAGE,
        LANGUAGE,
        TOOL_PINNED,
        TOOL_UNPINNED,
        TOOLS_ROW_FULL,
        NOT_OPENED,
        EFFECT_SOURCE_CHANGED,
        COPY_FAILED,
        IMAGE_NOT_TAKEN,
        IMAGE_NOT_CLEANED,
        IMAGE_FAILED,
        IMAGE_PASTED_CLEAN,
        EXPAND_NOTHING,
        EXPAND_NOT_AT_END,
        EXPAND_TOO_LONG,
        EXPAND_NONE,
        EXPAND_SLOW,
        EXPAND_UNAVAILABLE,
        EXPAND_CHANGED,
        EXPAND_NOT_READY,
    }
}
