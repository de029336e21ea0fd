package dev.localtype.keyboard

import android.inputmethodservice.InputMethodService
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

class LocalTypeInputMethodService : InputMethodService(), KeyboardView.Listener {
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var corrector: Corrector
    @Volatile
    private var lexicon: Lexicon = Lexicon.EMPTY
    @Volatile
    private var emojiSuggestions: EmojiSuggestions = EmojiSuggestions.EMPTY
    private var britishWords: BritishSpelling = BritishSpelling.EMPTY

    @Volatile
    private var language = LanguageProfile.forCode("en")

    private var dictionaryReady = false
    private var dictionaryGeneration = 0
    // null = not loaded yet.
    private var loadedWithProfanity: Boolean? = null
    // Language the cached lexicon was built for.
    @Volatile
    private var lexiconLanguage: LanguageProfile? = null

    companion object {
        // Bundled English corpus prior, kept for the process lifetime once loaded.
        @Volatile
        private var processPrior: CorpusPrior? = null

        // Set once the bundled English prior has been loaded.
        @Volatile
        private var processPriorSettled = false

        // Per-process cache of parsed language priors, keyed by asset name.
        private val languagePriors = ConcurrentHashMap<String, CorpusPrior>()
    }

    // Loads the vocabulary, word, emoji, lexicon, spelling and prior data on a
    // background thread, then posts the results back to the main thread.
    private fun loadDictionary(includeProfanity: Boolean) {
        loadedWithProfanity = includeProfanity
        // Suggestions stay off until the rebuild posts back.
        dictionaryReady = false
        // Each load takes a new generation number; only the latest load's post-back is applied.
        val generation = ++dictionaryGeneration
        // Snapshot of the language so the whole background load uses one profile even if the
        // language changes meanwhile.
        val selectedLanguage = language
        thread(isDaemon = true, name = "localtype-dictionary") {
            val currentVocabulary = if (!selectedLanguage.english) {
                CurrentVocabulary.EMPTY
            } else {
                // A missing or unreadable asset falls back to the empty set instead of failing the
                // load.
                runCatching {
                    assets.open("current_words.txt").bufferedReader(Charsets.UTF_8).use {
                        CurrentVocabulary.parse(it.readText())
                    }
                }.getOrDefault(CurrentVocabulary.EMPTY)
            }
            val profanity = if (!selectedLanguage.words) {
                emptyList()
            } else {
                runCatching {
                    assets.open(selectedLanguage.profanityAsset).bufferedReader(Charsets.UTF_8).readLines()
                }.getOrDefault(emptyList())
            }
            val dictionary = if (!selectedLanguage.words) {
                WordDictionary.EMPTY
            } else {
                runCatching {
                    val words = assets.open(selectedLanguage.wordsAsset).bufferedReader(Charsets.UTF_8).readLines() +
                        if (selectedLanguage.english) {
                            assets.open("words_en_modern.txt").bufferedReader(Charsets.UTF_8).readLines()
                        } else {
                            emptyList()
                        }
                    WordDictionary.parse(
                        (if (includeProfanity) words + profanity else words).asSequence(),
                        selectedLanguage,
                    )
                }.getOrDefault(WordDictionary.EMPTY)
            }
            val nextEmoji = when {
                !selectedLanguage.english -> EmojiSuggestions.EMPTY
                emojiSuggestions.size > 0 -> emojiSuggestions
                else -> runCatching {
                    assets.open("emoji_en.txt").bufferedReader(Charsets.UTF_8).use { EmojiSuggestions.parse(it.lineSequence()) }
                }.getOrDefault(EmojiSuggestions.EMPTY)
            }
            val nextLexicon = when {
                !selectedLanguage.words -> Lexicon.EMPTY
                // The cached lexicon is reused only when it was built for the same language.
                lexicon.size > 0 && lexiconLanguage == selectedLanguage -> lexicon
                else -> runCatching {
                    val modern = if (selectedLanguage.english) {
                        assets.open("words_en_modern.txt").bufferedReader(Charsets.UTF_8).readLines()
                            .map { it.substringBefore('\t') }
                    } else {
                        emptyList()
                    }
                    assets.open(selectedLanguage.lexiconAsset).bufferedReader(Charsets.UTF_8).use {
                        Lexicon.parse(it.lineSequence() + modern.asSequence())
                    }
                }.getOrDefault(Lexicon.EMPTY)
            }
            // Blank lines and lines starting with "#" are skipped; only the text before a tab is
            // kept.
            val blockedWords = profanity.asSequence()
                .filter { it.isNotBlank() && !it.startsWith("#") }
                .map { it.substringBefore('\t') }
                .toSet()
            // A language's own prior asset takes precedence; the bundled
            // English prior remains the fallback.
            val loadStarted = SystemClock.elapsedRealtime()
            val localPriorAssetName = if (selectedLanguage.english) {
                null
            } else {
                selectedLanguage.priorAsset
            }
            val localPrior = localPriorAssetName?.let { assetName ->
                languagePriors[assetName] ?: runCatching {
                    assets.open(assetName).use { CorpusPrior.read(it) }
                }.getOrNull()?.also { languagePriors[assetName] = it }
            }
            // Once the English prior has been read, or for non-English languages, the process
            // prior is reused without reading the asset; it may still be null.
            val parkedPrior = if (processPriorSettled || !selectedLanguage.english) {
                processPrior
            } else {
                runCatching { assets.open("corpus_prior.bin").use { CorpusPrior.read(it) } }.getOrNull()
            }
            // A language's own prior wins; otherwise the process prior is the fallback.
            val prior = localPrior ?: parkedPrior
            val priorMs = SystemClock.elapsedRealtime() - loadStarted
            val nextBritish = when {
                !selectedLanguage.english -> BritishSpelling.EMPTY
                britishWords.size > 0 -> britishWords
                else -> runCatching {
                    assets.open("spellings_en_gb.txt").bufferedReader(Charsets.UTF_8).use {
                        BritishSpelling.parse(it.lineSequence())
                    }
                }.getOrDefault(BritishSpelling.EMPTY)
            }
            corrector.prepare(dictionary, nextLexicon)
            handler.post {
                // A newer loadDictionary call has bumped the generation, so this older result is
                // dropped rather than overwriting fresher data.
                if (generation != dictionaryGeneration) return@post
                lexicon = nextLexicon
                lexiconLanguage = selectedLanguage
                emojiSuggestions = nextEmoji
                britishWords = nextBritish
                corrector.prepare(dictionary, nextLexicon)
                corrector.replaceDictionary(dictionary, EnglishProtection(selectedLanguage, currentVocabulary.forms, profanity = blockedWords))
                corrector.installPrior(prior)
                if (prior !== processPrior) {
                    // Only an English load marks the prior as settled.
                    if (!processPriorSettled && selectedLanguage.english) processPriorSettled = true
                    processPrior = prior
                }
                dictionaryReady = true
                updateSuggestionsNow()
                updateEmojiAutomation()
            }
        }
    }

}
