package dev.localtype.keyboard

import dev.localtype.modelkit.GemmaStatus
import dev.localtype.modelkit.SharedModelClient

/** True when the peer answered with any status other than
 * [GemmaStatus.MODEL_FILE_MISSING]; a peer that has not answered does not
 * count as having the model. */
internal fun peerHasModel(answer: SharedModelClient.Peer): Boolean =
  answer is SharedModelClient.Peer.Answered &&
    answer.status != GemmaStatus.MODEL_FILE_MISSING
