package dev.localtype.modelkit

/**
 * Gemma 4 E2B instruction-tuned, LiteRT-LM, pinned to an immutable upstream
 * revision of litert-community/gemma-4-E2B-it-litert-lm.
 */
object GemmaArtifact {
    private const val REVISION = "b3ca0d2f076785a8f4b2219ddbd2bdb99954eae1"

    /**
     * Resolving through REVISION rather than a branch name means this URL always serves the same
     * file these values describe.
     */
    val MODEL = PinnedModel(
        "Gemma 4 E2B",
        "gemma-4-E2B-it.litertlm",
        2_588_147_712L,
        "181938105e0eefd105961417e8da75903eacda102c4fce9ce90f50b97139a63c",
        "https://huggingface.co/litert-community/gemma-4-E2B-it-litert-lm/resolve/$REVISION/gemma-4-E2B-it.litertlm",
    )
}
