package dev.localtype.keyboard

/**
 * Thrown when the network can't be reached; the message points at the
 * per-app Network toggle on GrapheneOS as a likely cause.
 */
class NetworkPermissionDenied : IllegalStateException(
    "LocalType can't reach Hugging Face. Check that the phone is online. " +
        "On GrapheneOS, also make sure Network is turned on for " +
        "LocalType in App info.",
)
