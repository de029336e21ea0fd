/*
 * Builds a plain-text report by loading the English and Spanish word lists, corpus priors and a
 * model file through the supplied reader. It then runs fixed sample words and contexts through the
 * corrector, the predictor, the journal and learning codecs, the text rules, the keyboard geometry
 * and the model. Each check appends newline-terminated lines in a fixed order. Any read failure
 * propagates as IOException, so no partial report is returned.
 */
package dev.localtype.keyboard

import java.io.IOException

object EngineSelfCheck {
    @Throws(IOException::class)
    fun report(read: (String) -> ByteArray): String = buildString {
        // Each resource is decoded from bytes as UTF-8 and split lazily into lines, so parse
        // receives a sequence.
        fun lines(name: String): Sequence<String> = read(name).decodeToString().lineSequence()
        val dictionary = WordDictionary.parse(
            lines("words_en.txt") + lines("words_en_modern.txt"),
        )
        val lexicon = Lexicon.parse(lines("words_known.txt"))
        val spanish = LanguageProfile.SPANISH
        val dictionaryEs = WordDictionary.parse(
            lines("words_es.txt"), spanish,
        )
        val lexiconEs = Lexicon.parse(lines("words_known_es.txt"))
        append(
            "dictionaries en=${dictionary.size} es=${dictionaryEs.size} " +
                "lexicons en=${lexicon.size} es=${lexiconEs.size}",
        ).append('\n')

        val prior = CorpusPrior.read(read(CorpusPrior.ASSET))
        val priorEs = CorpusPrior.read(read("corpus_prior_es.bin"))
        append("prior en ${prior.sha256} words=${prior.size} contexts=${prior.contexts}")
            .append('\n')
        append("prior es ${priorEs.sha256} words=${priorEs.size} contexts=${priorEs.contexts}")
            .append('\n')

        // English samples report both the single correction and the suggestion list. The Spanish
        // loop below reports corrections only, and its last sample is an English word.
        val corrector = Corrector({ dictionary }, lexicon = { lexicon })
        for (word in listOf("teh", "becuase", "recieve", "wnat", "dont", "im", "hte", "thsi", "goign", "tomorow", "definately", "keybaord")) {
            append("en correct $word -> ${corrector.correct(word)} / suggest ${corrector.suggest(word)}").append('\n')
        }
        val correctorEs = Corrector({ dictionaryEs }, lexicon = { lexiconEs }, language = { spanish })
        for (word in listOf("tambien", "manana", "aqui", "grscias", "senor", "cancion", "dificil", "nino", "esta", "dont")) {
            append("es correct $word -> ${correctorEs.correct(word)}").append('\n')
        }

        val model = AdaptiveNgramModel(dictionary = dictionary, prior = prior)
        for (context in listOf("", "I am ", "thank ", "see you ", "what do you th")) {
            append("en predict \"$context\" -> ${model.predict(context, 3)}").append('\n')
        }
        // The Spanish model gets no starters or contractions and takes its prior weight, opening
        // marks and one-letter words from the Spanish profile. The English model leaves all of
        // these at their defaults.
        val modelEs = AdaptiveNgramModel(
            seedPhrases = emptyList(), dictionary = dictionaryEs, sentenceStarters = emptyList(), prior = priorEs,
            priorWeights = AdaptiveNgramModel.PriorWeights(spanish.priorWeight),
            openingMarks = spanish.openingMarks, oneLetterWords = spanish.oneLetterWords,
        )
        for (context in listOf("", "muchas ", "buenos ", "Hola. ¿qu", "perro y gat")) {
            append("es predict \"$context\" -> ${modelEs.predict(context, 3)}").append('\n')
        }

        // The journal is the byte concatenation of two increment records and one compact record.
        // Its hash is printed next to what decode recovers from the whole stream.
        val journal = LearnedPairJournal.increment("good", "morning") +
            LearnedPairJournal.increment("buenos", "días") +
            LearnedPairJournal.compact(listOf(Triple("see", "you", 3)))
        val decoded = LearnedPairJournal.decode(journal)
        append(
            "journal ${hex(sha256(journal))} " +
                "records=${decoded.records} damaged=${decoded.damaged} entries=${decoded.state.entries()}",
        ).append('\n')

        // The same pair is recorded twice, once as typed and once as an explicit keep. Every
        // lastSeen is then pinned to 7 before encoding, so the bytes do not depend on the values
        // that recording set.
        val personal = PersonalLearningState(oneLetterWords = spanish.oneLetterWords)
        personal.record(listOf("perro"), "y", LearningOrigin.TYPED)
        personal.record(listOf("perro"), "y", LearningOrigin.EXPLICIT_KEEP)
        val binary = PersonalLearningCodec.encode(personal.entries().map { it.copy(lastObserved = 7L) }, spanish.oneLetterWords)
        append(
            "personal ${hex(sha256(binary))} " +
                "decoded=${PersonalLearningCodec.decode(binary, spanish.oneLetterWords).size}",
        ).append('\n')

        // The three case samples use a prefix with a leading capital, an empty prefix and an
        // all-capitals prefix.
        append("case ${TextRules.applyCase("hello", "He", false)} " +
            "${TextRules.applyCase("i'm", "", false)} " +
            "${TextRules.applyCase("world", "WO", false)}").append('\n')
        // Skin-tone modifier, combining acute, regional-indicator pair, ZWJ sequence,
        // Spanish precomposed letter.
        val cases = listOf(
            "a\uD83D\uDC4D\uD83C\uDFFD", "e\u0301", "\uD83C\uDDEA\uD83C\uDDF8",
            "\uD83D\uDC69\u200D\uD83D\uDCBB", "ñ",
        )
        append("graphemes ${cases.map { TextRules.lastGraphemeLength(it) }}").append('\n')
        val geometry = spanish.geometry
        val enye = geometry.center('ñ')
        val zee = geometry.center('z')
        append("geometry ñ=$enye z=$zee").append('\n')

        // A fresh session predicts five words, and only the words are printed.
        val chime = CifgModel.load(read("cifg_int8.bin")).newSession()
        append("chime \"I am going to the \" -> " +
            chime.predict("I am going to the ", 5).map { it.word }).append('\n')
    }
}
