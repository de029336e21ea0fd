package dev.localtype.keyboard

/**
 * The walkthrough's panes, in the order they are shown; the progress line numbers them by ordinal.
 */
enum class SetupStep { WELCOME, ENABLE, SELECT, TRY, TOUR, CONTROLS }
