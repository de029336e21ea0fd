package dev.localtype.keyboard

import android.inputmethodservice.InputMethodService
import android.os.Debug
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

class LocalTypeInputMethodService : InputMethodService(), KeyboardView.Listener {
  private var verifiedWordReceipt: VerifiedWordTransaction.Snapshot? = null

  private var touchOffsets = TouchOffsets()

  private lateinit var localModel: AdaptiveNgramModel
  private lateinit var keptWords: HashSet<String>
  private lateinit var blockedStore: BlockedWordStore
  @Volatile private var dictionary: WordDictionary = WordDictionary.EMPTY
  private lateinit var fieldVocabulary: CurrentVocabulary
  private lateinit var fieldPacks: WordPacks
  @Volatile private lateinit var language: LanguageProfile
  @Volatile private var corpusPrior: CorpusPrior? = null
  private lateinit var correctionPolicy: CorrectionPolicy
  private lateinit var correctionDiagnostics: CorrectionDiagnostics
  @Volatile private lateinit var profanityWords: Set<String>
  @Volatile private lateinit var lexicon: Lexicon
  private lateinit var spaceProofread: ProofreadSpaceGesture
  private lateinit var ownedSpacing: OwnedSpacing
  private var contractionAnchor: ContextualContractions.Anchor? = null

  private var profanityAllowed = false

  private var correctionOffer: String? = null  // offer-only suggestion
  private var completedPersonal: PersonalLearningCoordinator.Contribution? = null
  private var correctionPersonal: PersonalLearningCoordinator.Contribution? = null
  private lateinit var recentCorrection: RecentWordCorrection
  // Bumped for every correction request; a worker callback whose token no longer matches is stale.
  private var correctionRequest = 0L
  private var correctionMeasurementDepth = 0
  private var addedCorrectionCpu = 0L
  private var lastAutocorrect: AutoCorrection? = null
  private var autocorrectEnabled = false
  private var fieldWantsSuggestions = false
  private var fieldAllowsAutocorrect = false
  private var learningAllowed = false
  private var panel: KeyboardPanel? = null
  private var viewShown = false  // keyboard view currently shown

  private var proposal: ProofreadProposal? = null
  private var proofreading = false
  private val handler = Handler(Looper.getMainLooper())
  private var neuralWorker: NeuralPredictionWorker? = null
  private var neuralEnabled = false
  private var neuralReady = false
  private var boundaryPersonalContext: List<String> = emptyList()
  private var pendingPersonalContext: List<String> = emptyList()

  private val hideCorrectionMessage = Runnable {
    feedback.clear()
    view.setSecondRow(suggestions)
  }

  /**
   * Ending the undo window also drops the held personal context; the message is hidden only when
   * no suggestions would replace it.
   */
  private val expireCorrectionUndo = Runnable {
    lastAutocorrect = null
    pendingPersonalContext = emptyList()
    if (suggestions.isEmpty()) hideCorrectionMessage.run()
  }

  private val expirePendingCorrection = Runnable {
    cancelPendingCorrection()
  }

  companion object

  private fun offerSmallAccommodation(
    offer: SmallAccommodations.Offer,
    snapshot: VerifiedWordTransaction.Snapshot,
  ) {
    if (blockedOutput(offer.replacement)) return
    val now = SystemClock.uptimeMillis()
    val word =
      RecentWordCorrection.Word(
        correctionIdentity(),
        offer.original,
        offer.delimiter,
        offer.start,
        offer.context.takeLast(32),
        snapshot.after,
        now,
        localModel.lastCompletedWord(offer.context),
        offer.context, 5_000, true,
      )
    cancelPendingCorrection()
    contractionAnchor = null
    // Bumping the request makes any in-flight worker callback stale.
    correctionRequest += 1
    neuralWorker?.cancelCorrection()
    pendingPersonalContext = emptyList()
    recentCorrection.begin(word)
    if (offer.automatic) {
      // The count covers the typed word plus its delimiter ("teh" and " " give 4), and the new
      // text puts the same delimiter back.
      val replacement =
        WordEdits.Replacement(
          offer.original.length + offer.delimiter.length, 0,
          offer.replacement + offer.delimiter,
        )
      // The edit counts only if the editor reports back the same replacement; anything else
      // cancels the recent correction.
      if (applyWordReplacement(replacement, snapshot = snapshot) == replacement) {
        completeRecentRepair(word, offer.replacement)
        lastAutocorrect = AutoCorrection(
          offer.original,
          offer.replacement + offer.delimiter, false,
        )
        showCorrectionFeedback(offer.original + offer.delimiter, offer.replacement + offer.delimiter, false)
        val receipt = verifiedWordReceipt
        if (receipt != null) {
          // Spacing is tracked only while a verified receipt is present.
          ownedSpacing.openingApplied(correctionIdentity(), offer, receipt, now)
        }
      } else {
        cancelRecentCorrection()
      }
    } else {
      correctionOffer = offer.replacement
      logRepair(word, offer.replacement, 'O')
      showCorrectionFeedback(offer.original, offer.replacement, true)
      handler.removeCallbacks(expirePendingCorrection)
      // The offer and its message both expire after 5 s.
      handler.postDelayed(expirePendingCorrection, 5_000)
      handler.removeCallbacks(hideCorrectionMessage)
      handler.postDelayed(hideCorrectionMessage, 5_000)
    }
    spaceProofread.reset()
  }

  private fun finishContextualContraction(
    edit: WordEdits.Separator,
    verified: Boolean,
  ): Boolean {
    val stage = CorrectionDiagnostics.Stage.FINALIZATION
    // Only the outermost measured stage records CPU time, so nested stages are not counted twice.
    val outermost = correctionMeasurementDepth++ == 0
    val startCpu = if (outermost) Debug.threadCpuTimeNanos() else 0L
    try {
      return finishContextualContractionMeasured(edit, verified)
    } finally {
      correctionMeasurementDepth--
      if (outermost) {
        // Clamped so a negative difference never lowers the totals.
        val cpu = (Debug.threadCpuTimeNanos() - startCpu).coerceAtLeast(0L)
        addedCorrectionCpu += cpu
        correctionDiagnostics.recordStageCpu(stage, cpu)
      }
    }
  }

  private fun finishContextualContractionMeasured(
    edit: WordEdits.Separator,
    verified: Boolean,
  ): Boolean {
    val anchor = contractionAnchor
    // Cleared up front, so every early return below leaves no anchor behind; it is set again only
    // once all checks pass.
    contractionAnchor = null
    // Without an earlier anchor, only "its" or "Its" can start a contextual contraction.
    if (anchor == null && edit.prefix != "its" && edit.prefix != "Its") return false
    if (!language.english) return false
    val snapshot = verifiedWordReceipt ?: return false
    if (!verified || !edit.learningEligible || edit.corrected || !getFieldLearnsWords() ||
      !autocorrectEnabled || !fieldAllowsAutocorrect || !language.autocorrect ||
      !viewShown || proofreading || proposal != null || panel != null || capsLocked() ||
      "its" in keptWords || localModel.isAddedWord("its") || isProtectedWord("its")
    ) {
      return false
    }
    val identity = correctionIdentity()
    val now = SystemClock.uptimeMillis()
    contractionAnchor =
      ContextualContractions.remember(identity, snapshot, edit.prefix, now, verified)
    val offer =
      ContextualContractions.propose(
        anchor,
        identity,
        snapshot,
        edit.prefix,
        verified,
        boundaryPersonalContext.lastOrNull(),
        now,
      ) ?: return false
    if (blockedOutput(offer.replacement)) return false
    val word =
      RecentWordCorrection.Word(
        identity,
        offer.anchor.original,
        offer.delimiter,
        offer.anchor.start,
        offer.anchor.context.takeLast(32),
        snapshot.after,
        now,
        localModel.lastCompletedWord(offer.anchor.context),
        offer.anchor.context,
        5_000L,
        true,
      )
    cancelPendingCorrection()
    correctionRequest += 1
    neuralWorker?.cancelCorrection()
    pendingPersonalContext = emptyList()
    recentCorrection.begin(word)
    if (offer.automatic) {
      val replacement =
        WordEdits.Replacement(
          offer.anchor.original.length + offer.delimiter.length, 0,
          offer.replacement + offer.delimiter,
        )
      if (applyWordReplacement(replacement, snapshot = snapshot) == replacement) {
        completeRecentRepair(word, offer.replacement)
        lastAutocorrect =
          AutoCorrection(
            offer.anchor.original + offer.delimiter.dropLast(1),
            offer.replacement + offer.delimiter,
            false,
          )
      }
    } else {
      correctionOffer = offer.replacement
      logRepair(word, offer.replacement, 'O')
      showCorrectionFeedback(offer.anchor.original, offer.replacement, true)
      handler.removeCallbacks(expirePendingCorrection)
      handler.postDelayed(expirePendingCorrection, 5_000L)
      handler.removeCallbacks(hideCorrectionMessage)
      handler.postDelayed(hideCorrectionMessage, 5_000L)
    }
    spaceProofread.reset()
    return true
  }

  /**
   * Checks a completed word for a correction: an already corrected word is recorded for undo,
   * otherwise the worker is asked for a suggestion that is applied or offered.
   */
  private fun finishCorrection(
    edit: WordEdits.Separator,
    touches: List<Touch>?,
    boundary: String? = null,
  ) {
    val stage = CorrectionDiagnostics.Stage.FINALIZATION
    // Only the outermost measured stage records CPU time, so nested stages are not counted twice.
    val outermost = correctionMeasurementDepth++ == 0
    val startCpu = if (outermost) Debug.threadCpuTimeNanos() else 0L
    try {
      finishCorrectionMeasured(edit, touches, boundary)
    } finally {
      correctionMeasurementDepth--
      if (outermost) {
        val cpu = (Debug.threadCpuTimeNanos() - startCpu).coerceAtLeast(0L)
        addedCorrectionCpu += cpu
        correctionDiagnostics.recordStageCpu(stage, cpu)
      }
    }
  }

  private fun finishCorrectionMeasured(
    edit: WordEdits.Separator,
    touches: List<Touch>?,
    boundary: String?,
  ) {
    if (!blockedStore.ready || !edit.learningEligible) return
    if (!autocorrectEnabled || !fieldAllowsAutocorrect || !language.autocorrect) return
    if (touches == null) return
    val snapshot = verifiedWordReceipt ?: return
    // Without an explicit boundary, the delimiter is the last character of the replacement; empty
    // replacement text ends the check.
    val delimiter = boundary ?: (edit.replacement.text.lastOrNull()?.toString() ?: return)
    val prefix = edit.prefix
    val word = AdaptiveNgramModel.normalize(prefix)
    // `&&` binds tighter than `||`, so a corrected word always passes; otherwise the word needs at
    // least two characters and must be absent from every vocabulary, keep list and protected set.
    val recognized = edit.corrected || prefix.length >= 2 && word !in dictionary &&
      word !in lexicon && word !in fieldVocabulary && word !in fieldPacks &&
      !localModel.knows(word) && word !in keptWords && word !in profanityWords && !isProtectedWord(word)
    if (!recognized) return
    // For a corrected word the inserted text is the replacement with its trailing delimiter
    // removed.
    val inserted = if (edit.corrected) edit.replacement.text.dropLast(delimiter.length) else prefix
    // The word starts where the cursor ends, minus the word and its delimiter: a cursor at 20 with
    // "teh" and " " gives 16.
    val insertedStart = snapshot.selection.end - inserted.length - delimiter.length
    // Drops the word and delimiter from the text before the cursor, leaving only what precedes the
    // word.
    val before = snapshot.before.dropLast(inserted.length + delimiter.length)
    val sentence = before + prefix
    val textContext = CorrectionTextContext.capture(sentence, language.marks)
    val preceding = textContext.previous
    val pending =
      RecentWordCorrection.Word(
        correctionIdentity(),
        prefix,
        delimiter,
        insertedStart,
        before.takeLast(32),
        snapshot.after,
        SystemClock.uptimeMillis(),
        preceding,
        before,
      )
    if (edit.corrected) {
      correctionPersonal = completedPersonal
      recentCorrection.applied(pending, inserted, SystemClock.uptimeMillis(), "")
      logRepair(pending, inserted, 'P')
      showCorrectionFeedback(prefix, inserted, false)
      // A recorded correction stays undoable for 5 s.
      handler.removeCallbacks(expireCorrectionUndo)
      handler.postDelayed(expireCorrectionUndo, 5_000L)
      return
    }
    pendingPersonalContext =
      if (getFieldLearnsWords()) boundaryPersonalContext.toList() else emptyList()
    recentCorrection.begin(pending)
    handler.removeCallbacks(expirePendingCorrection)
    // The pending word gets only 500 ms before it is cancelled, unlike the 5 s given to an offer.
    handler.postDelayed(expirePendingCorrection, 500L)
    // A sentence-start marker stands in for a missing previous word.
    val precedingResolved = preceding ?: if (textContext.sentenceStart) "\u0002" else null
    // Also tries the word without a possessive ending: "dog's" and "dogs'" both add "dog", and a
    // plain word collapses to a single entry.
    val candidates = setOf(word, word.removeSuffix("'s").removeSuffix("s'"))
    val known =
      candidates.filterTo(hashSetOf()) {
        localModel.knows(it) || it in profanityWords || it in fieldVocabulary || it in fieldPacks
      }
    // The fast path needs the neural model enabled and ready, plus suggestions and learning
    // allowed for the field.
    val fast = neuralEnabled && neuralReady && fieldWantsSuggestions && learningAllowed
    val afterComma = before.trimEnd().endsWith(',')
    // Captured once, so the input refers to a single dictionary and lexicon even if the volatile
    // fields are replaced meanwhile.
    val currentDictionary = dictionary
    val currentLexicon = lexicon
    val trustedTyped =
      candidates.filterTo(hashSetOf()) {
        it in keptWords || localModel.isAddedWord(it) || isProtectedWord(it)
      }
    // Profanity is blocked as output unless it is allowed.
    val blocked = blockedStore.words + (if (profanityAllowed) emptySet() else profanityWords)
    val input =
      CorrectionInput(
          prefix,
          before,
          precedingResolved,
          textContext.sentenceStart,
          afterComma,
          currentDictionary,
          currentLexicon,
          known,
          trustedTyped,
          blocked,
          localModel.correctionCounts(precedingResolved),
          touchOffsets.entries(),
          touches.toList(),
          language,
      )
    val token = ++correctionRequest
    // The worker is created lazily on the first correction that needs it.
    (neuralWorker ?: NeuralPredictionWorker(this, handler).also { neuralWorker = it })
      .evaluateCorrection(token, input, corpusPrior, correctionPolicy, fast) { result ->
        syncLearnedState()
        // A worker result is dropped when a newer request has bumped the token, the pending word
        // has changed, or the keyboard is hidden, proofreading or showing a panel.
        if (token != correctionRequest || recentCorrection.pending != pending || !viewShown ||
          proofreading || panel != null
        ) return@evaluateCorrection
        if (result == null) return@evaluateCorrection
        val monotonic = SystemClock.uptimeMillis()
        val suggestion = result.suggestion ?: return@evaluateCorrection
        // A suggestion that cannot take the typed word's case is dropped.
        val cased = TypingRules.applyCase(suggestion, prefix, false, capsLocked()) ?: return@evaluateCorrection
        if (personallyBlocked(cased)) return@evaluateCorrection
        val currentSnapshot = editorSnapshot() ?: return@evaluateCorrection
        val repair = recentCorrection.repair(correctionIdentity(), currentSnapshot, cased, monotonic)
          ?: return@evaluateCorrection
        if (result.lateAutomaticEligible && !fieldPacks.offerOnly(cased) &&
          rangeEditorQualified() && applyRange(repair, currentSnapshot, true)
        ) {
          completeRecentRepair(pending, cased)
        } else {
          // Checked again after the automatic attempt, so an offer is shown only while this word
          // is still pending.
          if (recentCorrection.pending != pending) return@evaluateCorrection
          correctionOffer = cased
          logRepair(pending, cased, 'O')
          correctionDiagnostics.count(CorrectionDiagnostics.Reason.OFFERED)
          showCorrectionFeedback(prefix, cased, true)
        }
      }
  }
}
