package dev.localtype.modelkit

import android.content.Context
import java.io.File
import java.io.IOException
import java.nio.file.Files

/**
 * The rules of cross-app model sharing: opt-in (OFF by default), tiered callers
 * with a priority tier, and every bound fixed as a constant.
 */
object ModelSharing {
    /** API 31 — cross-app sharing is offered ONLY on devices at or above this level. */
    const val MIN_SDK = 31

    /** Longest prompt accepted by [promptFits]. */
    const val MAX_PROMPT_CHARS = 2000

    /** Other apps' output bound — the STRICTER tier, fixed as a CONSTANT. */
    const val OTHER_MAX_TOKENS = 64

    /** Output bound for the PRIORITY tier and self-use. */
    const val PRIORITY_MAX_TOKENS = 512

    /**
     * A zero or negative wait becomes DEFAULT_WAIT_MS, and longer waits clamp, so 90_000 becomes
     * 60_000.
     */
    const val MAX_WAIT_MS = 60_000L
    const val DEFAULT_WAIT_MS = 15_000L

    enum class Caller { REFUSED, SELF, PRIORITY, OTHER }

    /** OFF by default: no grant exists until the user opts in. */
    internal fun enabled(flag: File): Boolean = flag.exists()

    internal fun setEnabled(flag: File, on: Boolean, delete: (File) -> Unit = { Files.deleteIfExists(it.toPath()) }) {
        if (on) flag.writeText("on") else delete(flag)
        // Re-reads the flag so that a write or delete that had no effect raises an error instead
        // of passing silently. Deleting a flag that is already absent does not throw.
        if (enabled(flag) != on) throw IOException("The model-sharing choice could not be saved.")
    }

    /** Classifies a caller: self-use is never gated; other callers need the device to
     * offer sharing and the user to have opted in. A package in [priority] wins over
     * one in [allowed]; anything else is refused. */
    fun caller(
        sdk: Int,
        self: Boolean,
        callerPackages: Collection<String>,
        allowed: Collection<String>,
        priority: Collection<String>,
        enabled: Boolean,
    ): Caller {
        // Self-use returns before the SDK and opt-in checks, so it works even while sharing is
        // off.
        if (self) return Caller.SELF
        if (!offered(sdk) || !enabled) return Caller.REFUSED
        // This is checked before [allowed], so a package listed in both gets the priority tier.
        // One matching package among the caller's packages is enough.
        if (callerPackages.any { it in priority }) return Caller.PRIORITY
        if (callerPackages.any { it in allowed }) return Caller.OTHER
        return Caller.REFUSED
    }

    /** Whether a caller's call LOADS the model. EVERY tier is `peek`-gated; OTHER
     * additionally requires the ASK flag. Self-use behaves as the priority tier. */
    fun statusLoads(caller: Caller, peek: Boolean, asked: Boolean = false): Boolean = !peek &&
        (caller == Caller.SELF || caller == Caller.PRIORITY || (caller == Caller.OTHER && asked))

    /** Non-null, non-blank (no trim) AND within the bound. */
    fun promptFits(prompt: String?): Boolean = !prompt.isNullOrBlank() && prompt.length <= MAX_PROMPT_CHARS

    /** The STRICTER bound wins over any caller-supplied limit. */
    fun maxTokens(caller: Caller, asked: Int): Int {
        val ceiling = if (caller == Caller.OTHER) OTHER_MAX_TOKENS else PRIORITY_MAX_TOKENS
        // Asked values below 1 become 1. OTHER asking for 200 gets 64, while PRIORITY asking for
        // 200 keeps 200.
        return asked.coerceIn(1, ceiling)
    }

    /** 0/negative → the default; oversize CLAMPS. */
    fun waitMs(asked: Long): Long = if (asked <= 0L) DEFAULT_WAIT_MS else asked.coerceAtMost(MAX_WAIT_MS)

    /** The shared sampling contract: topK bounded, topP in [0,1], temperature in
     * [0,1.5]. A non-positive topK or a NaN topP/temperature falls back to EXACT;
     * other out-of-range values SATURATE to the nearest bound. */
    fun sampling(topK: Int, topP: Double, temperature: Double, seed: Int): Sampling {
        // For example, topK 100 becomes 64, topP 1.3 becomes 1.0, temperature -0.2 becomes 0.0,
        // and topK 0 gives EXACT.
        if (topK <= 0 || topP.isNaN() || temperature.isNaN())
            return Sampling.EXACT
        return Sampling(
            topK = topK.coerceAtMost(64),
            topP = topP.coerceIn(0.0, 1.0),
            temperature = temperature.coerceIn(0.0, 1.5),
            seed = seed,
        )
    }

    /** Whether THIS device OFFERS cross-app sharing at all, judged by the device's OWN SDK. */
    fun offered(sdk: Int): Boolean = sdk >= MIN_SDK

    /**
     * The flag lives in the no-backup directory, so the opt-in is not carried over by automatic
     * backup.
     */
    private fun flag(context: Context): File = File(context.noBackupFilesDir, "modelkit_share")

    fun enabled(context: Context): Boolean = enabled(flag(context))

    fun setEnabled(context: Context, on: Boolean) = setEnabled(flag(context), on)
}
