package dev.localtype.keyboard

/**
 * Which walkthrough pane to show, from the pane asked for and the system's state. Panes past
 * ENABLE need the keyboard enabled and panes past SELECT need it selected; a pane whose task the
 * system shows done moves on by itself.
 */
object SetupFlow {
    /** The step stored under [name], or WELCOME for none or an unknown name. */
    fun restore(name: String?): SetupStep = SetupStep.entries.firstOrNull { it.name == name } ?: SetupStep.WELCOME

    fun reconcile(step: SetupStep, status: SetupStatus): SetupStep = when {
        step > SetupStep.ENABLE && !status.enabled -> SetupStep.ENABLE
        step > SetupStep.SELECT && !status.selected -> SetupStep.SELECT
        step == SetupStep.ENABLE && status.enabled -> if (status.selected) SetupStep.TRY else SetupStep.SELECT
        step == SetupStep.SELECT && status.ready -> SetupStep.TRY
        else -> step
    }

    /** The step before [step], or null on the first. */
    fun previous(step: SetupStep): SetupStep? = SetupStep.entries.getOrNull(step.ordinal - 1)

    /** The step after [step] that the status allows, or null after the last. */
    fun next(step: SetupStep, status: SetupStatus): SetupStep? =
        SetupStep.entries.getOrNull(step.ordinal + 1)?.let { reconcile(it, status) }
}
