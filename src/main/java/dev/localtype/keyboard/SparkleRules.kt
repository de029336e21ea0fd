package dev.localtype.keyboard

/**
 * Decides whether the ✨ slot is shown, based on the state of the models.
 */
object SparkleRules {

  /** How often the model status is re-checked. */
  const val RECHECK_MS: Long = 60_000L

  /**
   * True when a model is ready or starting, Gemma is installed, or a model is borrowed.
   */
  fun modelSetUp(
    nano: FoundationModelStatus?,
    gemmaInstalled: Boolean,
    borrowed: Boolean,
  ): Boolean {
    // A null nano status counts only if Gemma is installed or a model is borrowed.
    return nano == FoundationModelStatus.READY ||
      nano == FoundationModelStatus.INITIALIZING ||
      gemmaInstalled ||
      borrowed
  }

  /** True when the status was never checked or the last check is older than [RECHECK_MS]. */
  fun due(checkedAt: Long?, now: Long): Boolean {
    // A gap of exactly RECHECK_MS is due. A clock set back gives a negative gap, so no recheck is
    // due.
    return checkedAt == null || now - checkedAt >= RECHECK_MS
  }

  /** Wanted by a feature, and a model is up to run it. */
  fun shows(wanted: Boolean, modelSetUp: Boolean): Boolean {
    return wanted && modelSetUp
  }
}
