package dev.localtype.keyboard

/** The strip's proofread-selection action is a TextView that TalkBack reads as a button, as the host chip is. */
typealias SelectionProofreadDelegate = HostChipDelegate
