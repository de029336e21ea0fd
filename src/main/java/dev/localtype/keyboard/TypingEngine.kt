package dev.localtype.keyboard

import java.io.IOException
import java.util.Locale

class TypingEngine @Throws(IOException::class) constructor(
    val language:LanguageProfile,
    words:String, swears:String?, lexicon:String, modern:String?, prior:ByteArray?, journal:ByteArray?,
    private val suggestSwears:Boolean,
    emoji:String?=null, offsets:String?=null,
    options:Options=Options.NONE,
) {
    private val britishWords=options.british?.takeIf{language.english}?.let{BritishSpelling.parse(it.lineSequence())}?:BritishSpelling.EMPTY
    private val blockedWords=options.blocked.mapNotNull(BlockedWords::normalize).toHashSet()
    private val wordPacks=run {
        val accepted=options.packs.mapNotNull{runCatching{WordPack.strict(it)}.getOrNull()}.filter{it.language==language.code}
        WordPacks.of(accepted,options.epochDay)
    }
    private val vocabulary=options.vocabulary?.takeIf{language.english}?.let{runCatching{CurrentVocabulary.parse(it).at(options.epochDay)}.getOrNull()}?:CurrentVocabulary.EMPTY
    private var learnedSpellings:Map<String,String> =options.spellings?.let(WordSpellings::decode)?:emptyMap()
    private var spellingsChanged=false
    private var phrasesChanged=false
    private val personal=if(options.personalLearning) PersonalLearningState(PHRASE_CONTEXTS,oneLetterWords=language.oneLetterWords) else null
    private val personalContext=
        if(personal!=null) PersonalLearningCoordinator(
            {context,word,origin->
                if(BlockedWords.mayLearn(blockedWords,context,word))personal.record(context,word,origin)?.also{phrasesChanged=true} else null
            },
            {
                val undone=personal.undo(it)
                if(undone)phrasesChanged=true
                undone
            },
        ) else null
    // Per-user spatial memory: the offsets persisted from earlier sessions,
    // plus this session's observations folded in as words commit.
    private val touchOffsets=TouchOffsets(language.geometry).also{table->
        if(offsets!=null)table.load(TouchOffsets.decode(offsets))
    }
    private val emojiSuggestions=if(emoji!=null&&language.english)EmojiSuggestions.parse(emoji.lineSequence())else null
    private val learned=MemoryLearningStore(journal?.let{LearnedPairJournal.decode(it).state.entries()}?:emptyList())
    /// Denylist entries are not offered as corrections unless abuse suggestions
    /// are explicitly enabled.
    private val swearWords=swears.orEmpty().lineSequence().filter{it.isNotBlank()&&!it.startsWith("#")}.map{it.substringBefore('\t')}.toSet()
    /// The word list plus the modern words, and the swear list only when swear
    /// suggestions are enabled.
    private val dictionary=WordDictionary.parse((words.lineSequence()+modern.orEmpty().lineSequence()+(if(suggestSwears) swears.orEmpty().lineSequence()else emptySequence())),language)
    /// The corrector's spacing vocabulary: the whole lexicon plus the modern words.
    private val known=Lexicon.parse(lexicon.lineSequence()+modern.orEmpty().lineSequence().map{it.substringBefore('\t')},lexicon.length+(modern?.length?:0))
    private val corpusPrior=prior?.let{CorpusPrior.read(it)}
    private var model=buildModel()
    private val corrector=Corrector(
        {dictionary},
        {model.knows(it)||it in swearWords||it in vocabulary.words},
        {known},
        {previous,word->model.pairCount(previous,word)},
        {isBlocked(it)||(!suggestSwears&&it in swearWords)},
        {model.isAddedWord(it)},
        {touchOffsets},
        {language},
        {wordPacks},
    )
    init{if(!wordPacks.isEmpty)corrector.preparePacks(wordPacks)}
    private fun isBlocked(word:String)=blockedWords.isNotEmpty()&&BlockedWords.contains(blockedWords,word)
    private fun buildModel()=
        if(language.english)AdaptiveNgramModel(learned,dictionary=dictionary,prior=corpusPrior,vocabulary=vocabulary,excluded=::isBlocked,packs=wordPacks)
        else AdaptiveNgramModel(learned,emptyList(),dictionary,emptyList(),corpusPrior,
            AdaptiveNgramModel.PriorWeights(language.priorWeight),openingMarks=language.openingMarks,
            oneLetterWords=language.oneLetterWords,excluded=::isBlocked,wordRule=language.wordRule,
            packs=wordPacks)
    private class MemoryLearningStore(entries:List<Triple<String,String,Int>>):AdaptiveNgramModel.LearningStore{
        private val state=LearnedPairState(entries)
        override fun entries()=state.entries()
        override fun record(previous:String,next:String){state.record(previous,next)}
        override fun clear(){state.clear()}
        fun remove(previous:String,next:String){state.remove(previous,next)}
    }

    class EmojiOffer(val emoji:String, val replaceLength:Int, val trailing:String)
    /// A cleaned link ending at the caret: how many characters to replace and the text to write.
    class LinkAtCaret(val replace:Int,val text:String,val host:String,val original:String)

    /// A small fix offered or applied after a separator.
    class Convenience(
        val original:String,
        val replacement:String,
        val delimiter:String,
        val automatic:Boolean,
        val kind:String,
        internal val offer:SmallAccommodations.Offer?,
    )

    /// Ready-made keyboard language rows.
    fun getKeyRows():List<String> = language.keyRows

    /// Whether the language keyboard inserts letters as typed.
    fun getShiftless():Boolean = language.shiftless

    /// Whether the language fixes wrong words automatically.
    fun getAutocorrects():Boolean = language.autocorrect

    /// The language's name in its own writing.
    fun getNativeName():String = language.nativeName

    /// The symbols a key lists when held, or an empty list for nothing to show.
    fun holds(letter:String):List<String> = letter.singleOrNull()?.let{LetterAccents.holds(language,it.lowercaseChar())}.orEmpty()

    // The in-progress word and whether the cursor opens a sentence.
    fun activePrefix(beforeCursor:String):String=model.activePrefix(beforeCursor)
    fun isSentenceStart(beforeCursor:String):Boolean=model.isSentenceStart(beforeCursor)
    fun suggestions(beforeCursor:String,limit:Int=3):List<String> =
        suggestions(beforeCursor,limit,null)
    /// `neural` is a candidate list from the embedded model, or null when it is
    /// unavailable. Without it, and without personal followers, the model's own
    /// predictions are filtered and shown.
    fun suggestions(
        beforeCursor:String,
        limit:Int,
        neural:List<String>?,
        capitalizeSentences:Boolean=true,
    ):List<String>{
        val typed=model.activePrefix(beforeCursor)
        val sentenceStart=capitalizeSentences&&model.isSentenceStart(beforeCursor)
        val candidates=model.predict(beforeCursor,limit+4)
        val own=ownFollowers(beforeCursor.dropLast(typed.length))
        val ranked:List<String>
        val phraseWord:String?
        if(neural!=null||own.isNotEmpty()){
            val previous=model.lastCompletedWord(beforeCursor.dropLast(typed.length))
            val context=previous?.let(model::learnedFollowers).orEmpty()
            val choices=NeuralRanking.rankWithSources(
                neural.orEmpty(),
                candidates,
                context,
                typed,
                if(suggestSwears)emptySet()else swearWords,
                limit,
                model.addedWords(typed),
                followers=own,
                language=language,
                common={model.dictionary.score(it)>=NeuralRanking.COMMON_SCORE},
            )
            // The first personal, non-neural choice that is one of the user's own followers.
            phraseWord=choices.firstOrNull{choice->
                choice.personalSource!=null&&choice.personalSource!=PersonalRanking.Source.NEURAL&&
                    own.any{follower->AdaptiveNgramModel.normalize(follower.word)==choice.word}
            }?.word
            ranked=choices.map{it.word}
        }else{
            ranked=candidates.filter(::offerable)
            phraseWord=null
        }
        // Drop blocked words before they can crowd the visible ranking, then
        // apply display casing and spelling.
        val values=BritishSpelling.distinct(ranked.filter{!isBlocked(it)}.take(limit).map{display(it,typed,sentenceStart)}.filter{!isBlocked(it)})
        shownPhraseWord=phraseWord?.let{display(it,typed,sentenceStart)}?.takeIf{it in values}
        return values
    }
    /// The shown form of the personal follower in the last `suggestions` result, or null.
    val phraseWord:String? get()=shownPhraseWord

    /// The automatic correction for the word before a separator, in display
    /// casing, or null for none.
    fun correction(beforeSeparator:String, capitalizeI:Boolean=true, capitalizeSentences:Boolean=true):String?{
        val word=model.activePrefix(beforeSeparator)
        if(word.isEmpty()) return null
        val atSentenceStart=model.isSentenceStart(beforeSeparator)
        val previous=model.lastCompletedWord(beforeSeparator)
        val commaContext=beforeSeparator.dropLast(word.length).trimEnd().endsWith(',')
        val traced=touches(word)
        val raw=if(language.autocorrect) corrector.correct(word,traced,previous,atSentenceStart,commaContext)else null
        val correction=raw?.let{TextRules.applyCase(british(it),word,capitalizeSentences&&atSentenceStart)}?.takeUnless(::isBlocked)
        val resolved=correction?:if(capitalizeI&&language.english&&word=="i") "I" else null
        // Remember the taps with whether the word was changed; learn() uses them only for unchanged words.
        this.traced = traced?.let{TracedWord(word,it,resolved!=null&&resolved!=word)}
        return resolved
    }

    /// A suggestion for the strip that differs from the typed word, or null.
    fun offer(beforeSeparator:String, completionsAvailable:Boolean):String?{
        val word=model.activePrefix(beforeSeparator)
        if(word.isEmpty()) return null
        val atSentenceStart=model.isSentenceStart(beforeSeparator)
        val previous=model.lastCompletedWord(beforeSeparator)
        val commaContext=beforeSeparator.dropLast(word.length).trimEnd().endsWith(',')
        val traced=touches(word)
        return corrector.suggestForStrip(word,traced,previous,atSentenceStart,commaContext,completionsAvailable=completionsAvailable)?.let{british(it)}
            ?.let{TextRules.applyCase(it,word,false)}?.takeIf{it!=word&&!isBlocked(it)}
    }
    /// The shape a word is shown in: a learned spelling first, then British or
    /// pack spellings for words the user did not add, then the vocabulary's casing.
    private fun display(word:String, typed:String, sentenceStart:Boolean):String{
        val preferred=WordSpellings.display(learnedSpellings,word)
        if(preferred!=null) return TextRules.applyCase(preferred,typed,sentenceStart)
        // A word the user added keeps its own shape.
        val normalized=AdaptiveNgramModel.normalize(word)
        val userAdded=model.isAddedWord(normalized)||model.isAddedWord(normalized.removeSuffix("'s").removeSuffix("'"))
        if(!userAdded){
            val britishWord=britishWords.of(word)
            if(britishWord!=word) return TextRules.applyCase(britishWord,typed,sentenceStart)
            if(!vocabulary.words.contains(normalized)){
                wordPacks.preferred(normalized)?.let{return TextRules.applyCase(it,typed,sentenceStart)}
            }
        }
        return if(vocabulary===CurrentVocabulary.EMPTY)TextRules.applyCase(word,typed,sentenceStart)
            else vocabulary.display(word,typed,sentenceStart,normalized=userAdded)
    }
    private fun british(word:String):String=
        if(WordSpellings.display(learnedSpellings,word)!=null||model.isAddedWord(AdaptiveNgramModel.normalize(word))) word
        else britishWords.of(word)
    /// The first emoji matching the text before the cursor, or null.
    fun emoji(beforeCursor:String,lookupAs:String?=null):EmojiOffer?{
        val match=emojiSuggestions?.match(beforeCursor,model.activePrefix(beforeCursor),1,lookupAs)?:return null
        val emoji=match.options.firstOrNull()?:return null
        return EmojiOffer(emoji,match.replaceLength,match.trailing)
    }
    /// Learns the word committed before a separator. Returns whether it was learned.
    fun learn(beforeSeparator:String, capsLock:Boolean=false, corrected:Boolean=false):Boolean{
        val word=model.activePrefix(beforeSeparator)
        val savedText=savedTextBlocks(beforeSeparator.dropLast(word.length))
        val learnable=
            if(savedText) model.learnable(beforeSeparator)
            else model.learnTypedWord(beforeSeparator,true)
        if(learnable) completedOwn(beforeSeparator.dropLast(word.length),word)
        if(savedText){
            traced=null
            if(!corrected) completedHere(beforeSeparator,learnable)
            return false
        }
        if(learnable){
            corrector.forgetRecentAnswers()
            // Collect the committed word's taps only when the remembered word
            // was not corrected and still matches the committed spelling.
            val remembered=traced
            if(remembered!=null&&!corrected&&!remembered.corrected&&remembered.word==word) touchOffsets.record(remembered.word,remembered.touches)
            if(!corrected&&!language.shiftless) learnSpelling(word,model.isSentenceStart(beforeSeparator),capsLock)
        }
        traced=null
        if(!corrected) completedHere(beforeSeparator,learnable)
        return learnable
    }
    /// Words of texts the user inserted from storage; those are not learned as typing.
    fun setSavedTexts(texts:List<String>){
        savedWords=texts.flatMap{text->
            AdaptiveNgramModel.WORD_REGEX.findAll(text).map{AdaptiveNgramModel.normalize(it.value)}
        }.toHashSet()
    }
    /// Whether the last completed word came from a saved text rather than from typing.
    fun savedTextBlocks(beforeWord:String):Boolean{
        if(savedWords.isEmpty()) return false
        val current=model.lastCompletedWord(beforeWord)
            ?.let{AdaptiveNgramModel.normalize(it)}
            ?:return false
        val tail=typedTail
        val replacement=typedLast?.takeIf{tail!=null&&beforeWord.trimEnd().endsWith(tail)}
        if(replacement!=null&&AdaptiveNgramModel.normalize(replacement)==current) return false
        return current in savedWords||savedWords.any{it.length>=SAVED_GROWN_CHARS&&it.length<current.length&&(current.startsWith(it)||current.endsWith(it))}
    }
    private var savedWords=emptySet<String>()

    // The last word the user completed here and the text it ended.
    private var typedLast:String?=null
    private var typedTail:String?=null
    private fun completedOwn(beforeWord:String, word:String){
        typedLast=word
        typedTail=anchorOf(beforeWord,word)
    }
    private fun anchorOf(beforeWord:String, word:String)=(beforeWord+word).trimEnd().takeLast(ANCHOR_CHARS)
    private var ownAnchor:String?=null
    private var lastRepair:PersonalLearningCoordinator.Contribution?=null
    private var shownPhraseWord:String?=null

    // Whether the trailing whitespace before the word contains a line break.
    private fun newLine(beforeWord:String):Boolean{
        var index=beforeWord.lastIndex
        while(index>=0&&beforeWord[index].isWhitespace())index--
        return beforeWord.substring(index+1).any{it=='\n'||it=='\r'}
    }
    private fun completedHere(beforeSeparator:String,learnable:Boolean){
        val personalContext=personalContext?:return
        val word=model.activePrefix(beforeSeparator)
        if(word.isEmpty()) return
        if(!learnable) return resetContext()
        val before=beforeSeparator.dropLast(word.length)
        if(newLine(before)) resetPhrase()
        lastRepair=null
        ownAnchor=personalContext.complete(before,word,word,LearningOrigin.TYPED,true,true)?.let{anchorOf(before,word)}
    }
    /// A verified repair of the word before the separator, learned as the
    /// user's own and kept for takeBack().
    fun repaired(beforeSeparator:String){
        val personalContext=personalContext?:return
        val word=model.activePrefix(beforeSeparator)
        if(word.isEmpty()||!model.learnable(beforeSeparator)) return resetContext()
        val before=beforeSeparator.dropLast(word.length)
        if(newLine(before)) resetPhrase()
        lastRepair=personalContext.complete(
            before,word,word,LearningOrigin.VERIFIED_REPAIR,
            true,true)
        ownAnchor=lastRepair?.let{anchorOf(before,word)}
    }

    fun takeBack(){
        personalContext?.undo(lastRepair)
        resetContext()
    }
    fun resetContext(){
        typedLast=null
        typedTail=null
        resetPhrase()
    }
    private fun resetPhrase(){
        personalContext?.reset(PersonalContextTrace.ResetReason.UNVERIFIABLE)
        ownAnchor=null
        lastRepair=null
    }

    private fun ownFollowers(beforeWord:String):List<PersonalFollower> =personal?.let{state->
        val anchor=ownAnchor?:return@let emptyList()
        // Personal followers apply only right after the user's own last word on the same line.
        if(!beforeWord.trimEnd().endsWith(anchor)||newLine(beforeWord)) return@let emptyList()
        state.followers(personalContext?.context(beforeWord)?:emptyList(),NeuralRanking.PERSONAL_POLICY.maxContext)
            .filter{!isBlocked(it.word)&&(suggestSwears||it.word!in swearWords)}
    }.orEmpty()

    val personalEnabled:Boolean get()=personal!=null
    val personalEntries:Int get()=personal?.entries()?.size?:0
    fun personal():ByteArray{
        val entries=personal?.entries()?:emptyList()
        val writer=ByteWriter(entries.size*48+64)
        writer.writeInt(SNAPSHOT_MAGIC);writer.writeInt(SNAPSHOT_VERSION)
        writer.writeInt(entries.size)
        entries.forEach{entry->
            writer.writeInt(entry.context.size)
            for(word in entry.context+entry.word){
                val bytes=word.encodeToByteArray()
                writer.writeInt(bytes.size);writer.write(bytes)
            }
            writer.writeInt(entry.observations)
            writer.writeInt(entry.explicitObservations)
            writer.writeLong(entry.lastObserved)
        }
        // Checksum over everything written before it.
        writer.writeInt(crc32(writer.toByteArray()).toInt())
        return writer.toByteArray()
    }
    val personalChanged:Boolean get()=phrasesChanged
    fun personalSaved(){phrasesChanged=false}
    /// Restored entries pass the same blocked-word filter as live learning.
    fun restorePersonal(bytes:ByteArray):Boolean{
        val state=personal?:return false
        val decoded=runCatching{PersonalLearningCodec.decode(bytes,language.oneLetterWords)}.getOrNull()?:return false
        val retained=decoded.filter{BlockedWords.mayLearn(blockedWords,it.context,it.word)}
        state.restore(retained)
        phrasesChanged=retained.size!=decoded.size
        resetContext()
        return true
    }

    /// Local spelling memory. An added word records its typed shape unless it
    /// was typed in lowercase or with caps lock.
    private fun learnSpelling(raw:String, sentenceStart:Boolean, capsLock:Boolean){
        val word=AdaptiveNgramModel.normalize(raw)
        val plan=
            if(model.isAddedWord(word)){
                if(capsLock) WordSpellings.Change.Unchanged
                else{
                    val lowercase=raw.lowercase(Locale.ROOT)
                    if(raw!=lowercase) WordSpellings.Change.Record(raw) else WordSpellings.Change.Unchanged
                }
            }else WordSpellings.change(raw,sentenceStart,capsLock,dictionary.score(word)>=COMMON_SPELLING_SCORE)
        WordSpellings.apply(learnedSpellings,word,plan){model.isAddedWord(it)}?.let{
            learnedSpellings=it
            spellingsChanged=true
        }
    }
    fun spellings():String=WordSpellings.encode(learnedSpellings)
    val learnedSpellingCount:Int get()=learnedSpellings.size
    fun blocks(word:String):Boolean=isBlocked(word)

    // ── Live typing trace ──
    // Tap offsets of the word in progress, fed by the keyboard as keys fall
    // and consumed when this engine corrects the same word.
    private val traceText=StringBuilder()
    private val traceTouches=ArrayList<Touch?>()

    // The word last corrected with its taps, kept until learn() commits it.
    private var traced:TracedWord?=null

    /// Record typed text with the touch that produced it. Only a single
    /// character gets a touch; anything that is not part of a word resets the trace.
    fun typed(text:String,dx:Double,dy:Double){
        if(text.isEmpty()){resetTrace();return}
        val touched=text.length==1
        for(c in text){
            if(!(c.isLetterOrDigit()||language.wordRule.continues(c))){resetTrace();return}
            traceText.append(c)
            traceTouches.add(
                if(touched&&dx.isFinite()&&dy.isFinite()) language.geometry.touchOn(c.lowercaseChar(),dx.toFloat(),dy.toFloat())
                else null)
        }
    }
    fun deleted(){
        if(traceText.isEmpty()){resetTrace();return}
        traceText.deleteCharAt(traceText.lastIndex)
        traceTouches.removeAt(traceTouches.lastIndex)
    }
    fun resetTrace(){traceText.clear();traceTouches.clear();traced=null}

    /// Whether the prefix is the tail of what was typed here.
    fun typedHere(prefix:String):Boolean=prefix.isNotEmpty()&&traceText.endsWith(prefix)

    /// The keyboard calls this with the text preceding its cursor; the trace
    /// is dropped once that text no longer ends with it.
    fun keepTrace(beforeCursor:String){
        if(!beforeCursor.endsWith(traceText.toString())) resetTrace()
    }

    /// The tap offsets for the last `prefix.length` typed characters, but only
    /// when the tracked text ends with `prefix`; otherwise null.
    private fun touches(prefix:String):List<Touch?>?=
        if(traceText.endsWith(prefix)&&prefix.isNotEmpty()) traceTouches.subList(traceTouches.size-prefix.length,traceTouches.size).toList() else null

    /// Splits a run-together English word into words, or null.
    fun split(beforeSeparator:String):String?{
        if(!language.english) return null
        val word=model.activePrefix(beforeSeparator)
        if(word.isEmpty()) return null
        val lower=word.lowercase(Locale.ROOT)
        val letterOnly=word.drop(1)!=lower.drop(1)
        val intentional=letterOnly||lower in known||model.knows(lower)||model.isAddedWord(lower)||lower in swearWords
        val proposal=multiword.suggest(
            lower,intentional,
            {a,b->corpusPrior?.followers(a)?.firstOrNull{it.word==b}?.logProbability},
            {isBlocked(it)||(!suggestSwears&&it in swearWords)},
            repair={part->listOfNotNull(corrector.suggest(part))},
        )?:return null
        if(wordPacks.contains(lower)||lower in vocabulary.words) return null
        return if(word[0].isUpperCase()&&proposal.text.isNotEmpty())proposal.text[0].uppercaseChar()+proposal.text.substring(1)else proposal.text
    }

    private val multiword by lazy{ MultiwordCorrection(dictionary) }

    /// The learned per-slot offsets, serialized for persistence.
    fun offsets():String{
        return touchOffsets.encode()
    }

    /// How many tap samples the learned offsets rest on (diagnostic only).
    val tapSamples:Int get()=touchOffsets.entries().sumOf{it.count}

    /// Learned tap offsets for inspection, one per letter.
    fun tapOffsets():List<TapOffset> =
        touchOffsets.entries().map{entry->TapOffset(entry.letter.toString(),entry.count,entry.dx,entry.dy)}

    val tapRevision:Long get()=touchOffsets.revision

    /// Whether the in-progress word completes to anything in the dictionary.
    fun completes(prefix:String):Boolean = prefix.isNotEmpty()&&dictionary.completions(prefix.lowercase(Locale.ROOT),1).isNotEmpty()

    // ── Conveniences: small punctuation and spacing fixes ──
    private var convSpacing:OwnedSpacing?=null
    private var convGeneration=0L
    private var convAnchor:SmallAccommodations.Anchor?=null
    private var convIts:ContextualContractions.Anchor?=null
    private var convOwnPrevious:String?=null

    private fun spacing():OwnedSpacing = convSpacing?:OwnedSpacing().also{convSpacing=it}
    private fun convIdentity()=RecentWordCorrection.Identity(convGeneration,0,SmallAccommodations.VERSION)
    private fun convSnapshot(before:String)=VerifiedWordTransaction.Snapshot(before,"",EditorEditState.Selection(before.length,before.length))
    // Words the user or host owns are never changed by a convenience.
    private fun convProtected(word:String,host:Boolean):Boolean{
        val normalized=AdaptiveNgramModel.normalize(word)
        return host||model.isAddedWord(normalized)||normalized in vocabulary.words||wordPacks.contains(normalized)||(!suggestSwears&&normalized in swearWords)
    }
    private fun convOrdinary(word:String,host:Boolean)=dictionary.contains(AdaptiveNgramModel.normalize(word))
        &&!convProtected(word,host)&&!DomainTyping.protected(word,"")
    private fun convForget(){
        convAnchor=null
        convIts=null
        convOwnPrevious=null
    }
    private fun convenience(offer:SmallAccommodations.Offer?):Convenience?{
        offer?:return null
        // No replacement word, stripped of surrounding non-letters, may be blocked.
        for(part in offer.replacement.split(' ')){
            val words=part.indices.filter{part[it].isLetter()}
            val token=part.substring(words.firstOrNull()?:0,words.lastOrNull()?.plus(1)?:0)
            if(isBlocked(token)) return null
        }
        if(offer.automatic) convForget() else convIts=null
        return Convenience(offer.original,offer.replacement,offer.delimiter,offer.automatic,offer.kind.name,offer)
    }
    fun conveniencesReset(){
        convGeneration++
        convForget()
        convSpacing?.reset()
    }
    fun conveniencesAppended(beforeKey:String,text:String,now:Long,allowed:Boolean){
        if(!allowed){conveniencesReset();return}
        if(text=="(")spacing().opened(convIdentity(),convSnapshot(beforeKey+text),now)
        else convSpacing?.appended(convIdentity(),beforeKey,text,now,true)
    }
    fun conveniencesClosing(beforeKey:String,now:Long,allowed:Boolean):Convenience?{
        val offer=if(allowed)convSpacing?.closing(convIdentity(),convSnapshot(beforeKey),now){convOrdinary(it,false)} else null
        convSpacing?.reset()
        convForget()
        return convenience(offer)
    }
    fun conveniencesMark(before:String,word:String,mark:String,verified:Boolean,hostProtected:Boolean,now:Long,allowed:Boolean):Convenience?{
        if(!allowed||mark.length!=1||!before.endsWith(mark)){conveniencesReset();return null}
        val ledger=spacing()
        val identity=convIdentity()
        val snapshot=convSnapshot(before)
        ledger.appended(identity,before.dropLast(1),mark,now,true)
        val anchor=convAnchor
        convForget()
        when(mark){
            ",","!","?"->{
                val noun=if(anchor!=null&&!convProtected(anchor.original,false))anchor else null
                SmallAccommodations.comma(noun,identity,snapshot,now,mark)?.let{return convenience(it)}
                val ordinary=verified&&convOrdinary(word,hostProtected)
                if(mark==",")ledger.commaTyped(identity,snapshot,word,now,ordinary)
                else ledger.punctuationTyped(identity,snapshot,word,mark,now,ordinary,null)
            }
            ":",";"->ledger.punctuationTyped(identity,snapshot,word,mark,now,anchor!=null&&convOrdinary(anchor.original,false),anchor)
            "."->ledger.dotTyped(identity,snapshot,word,now,verified&&language.words&&convOrdinary(word,hostProtected))
            else->conveniencesReset()
        }
        return null
    }
    fun conveniencesSpace(before:String,word:String,verified:Boolean,hostProtected:Boolean,now:Long,allowed:Boolean):Convenience?{
        if(!allowed||!before.endsWith(' ')){conveniencesReset();return null}
        val ledger=spacing()
        val identity=convIdentity()
        val snapshot=convSnapshot(before)
        ledger.appended(identity,before.dropLast(1)," ",now,true)
        // A common ordinary word on each side of the dot.
        fun common(part:String)=convOrdinary(part,false)&&dictionary.score(AdaptiveNgramModel.normalize(part))>=DOT_SPACE_MIN_SCORE
        if(verified){
            ledger.dotSpace(identity,snapshot,word,now){first,second->common(first)&&common(second)}?.let{return convenience(it)}
        }
        val noun=convAnchor;convAnchor=null;convIts=null
        if(!verified){convOwnPrevious=null;return null}
        val own=convOrdinary(word,hostProtected)
        ledger.completed(identity,snapshot,word,now,own)?.let{return convenience(it)}
        ledger.missingCommaSpace(identity,snapshot,word,now,own)?.let{return convenience(it)}
        if(!language.english) return null
        val previous=convOwnPrevious
        convOwnPrevious=word.lowercase(Locale.ROOT)
        val current=SmallAccommodations.remember(identity,snapshot,word,now,true,convProtected(word,hostProtected))
        convAnchor=current
        SmallAccommodations.word(noun,current,identity,snapshot,previous,now,dictionary.contains(AdaptiveNgramModel.normalize(word)))?.let{return convenience(it)}
        if(!language.autocorrect||hostProtected||model.isAddedWord("its")) return null
        convIts=ContextualContractions.remember(identity,snapshot,word,now,true)
        val inserted=ContextualContractions.propose(convIts,identity,snapshot,word,true,previous,now)
            ?:return null
        if(isBlocked(inserted.replacement)) return null
        return Convenience(inserted.anchor.original,inserted.replacement,inserted.delimiter,false,"ITS",null)
    }
    fun conveniencesApplied(fix:Convenience,before:String,now:Long){
        conveniencesReset()
        fix.offer?.let{spacing().openingApplied(convIdentity(),it,convSnapshot(before),now)}
    }

    fun accept(beforeWord:String, word:String, owned:Boolean){
        accept(beforeWord,word)
        if(!owned){typedLast=null;typedTail=null}
        val personalContext=personalContext?:return
        if(isBlocked(word)) return resetContext()
        if(newLine(beforeWord)) resetPhrase()
        lastRepair=null
        ownAnchor=personalContext.complete(beforeWord,word,word,LearningOrigin.SUGGESTION_ACCEPT,true,owned)?.let{anchorOf(beforeWord,word)}
    }

    /// Learns an accepted suggestion after the previous word, or at sentence start.
    fun accept(beforeWord:String, word:String){
        if(isBlocked(word)) return
        val ownedText=savedTextBlocks(beforeWord)
        completedOwn(beforeWord,word)
        if(ownedText) return
        val previous=model.lastCompletedWord(beforeWord)
        val context=previous?:if(model.isSentenceStart(beforeWord))AdaptiveNgramModel.START else null
        model.accept(context,AdaptiveNgramModel.normalize(word))
        corrector.forgetRecentAnswers()
    }

    // ── Personalization ──
    fun journal():ByteArray = LearnedPairJournal.compact(learned.entries())
    val learnedPairs:Int get()=learned.entries().size
    // Pairs that follow a word; sentence-start pairs are not listed.
    private fun shownPairs()=learned.entries().filter{it.first.isNotEmpty()}
    fun getLearnedPairCount():Int=shownPairs().size
    class LearnedPair(
        val previous: String,
        val next: String,
        val uses: Int,
        val sentenceStart: Boolean,
    )
    fun learnedList(limit:Int):List<LearnedPair> =
        shownPairs().sortedByDescending{it.third}.take(limit.coerceAtLeast(0)).map{LearnedPair(it.first,it.second,it.third,it.first.isEmpty())}
    /// Deletes one learned pair and the personal entries that end with it.
    fun forgetPair(previous:String,next:String):Boolean{
        if(previous.isEmpty())return false
        if(shownPairs().none{it.first==previous&&it.second==next})return false
        learned.remove(previous,next)
        model=buildModel();corrector.forgetRecentAnswers();resetTrace();conveniencesReset()
        personal?.let{state->
            val entries=state.entries().filterNot{it.context.last()==previous&&it.word==next}
            if(entries.size!=state.entries().size){state.restore(entries);phrasesChanged=true}
            resetContext()
        }
        return true
    }

    val addedWords:List<String> get()=AddedWords.words(learned.entries())

    /// Makes the added words match the given list. Returns whether anything changed.
    fun syncAddedWords(words:List<String>):Boolean{
        val canonical=words.mapNotNull{AddedWords.normalize(it,language)}.distinct().take(AddedWords.MAX_WORDS)
        val current=addedWords
        val removed=current.filter{it !in canonical}.toSet()
        val added=canonical.filter{it !in current}
        val restored=words.map{AddedWords.normalize(it,language).orEmpty() to WordSpellings.added(it)}.filter{(word,plan)->
            word in canonical&&word !in added&&plan is WordSpellings.Change.Record&&word !in learnedSpellings}
        val restoredSpellings=WordSpellings.applyAll(learnedSpellings,restored){it in canonical}
        if(restoredSpellings!=null){
            learnedSpellings=restoredSpellings
            spellingsChanged=true
        }
        if(removed.isEmpty()&&added.isEmpty()) return restoredSpellings!=null
        learned.entries().filter{it.second in removed}.forEach{learned.remove(it.first,it.second)}
        added.forEach{AddedWords.add(learned,it,language)}
        // Newly added words bring their typed shape; removed words lose theirs.
        val plan=words.map{AddedWords.normalize(it,language).orEmpty() to WordSpellings.added(it)}
            .filter{(word,_)->word in added}+removed.map{word->word to WordSpellings.Change.Forget}
        WordSpellings.applyAll(learnedSpellings,plan){it in canonical}?.let{
            learnedSpellings=it
            spellingsChanged=true
        }
        model=buildModel()
        corrector.forgetRecentAnswers()
        conveniencesReset()
        // A removed word also leaves every personal entry it appears in.
        if(removed.isNotEmpty())personal?.let{
            val kept=it.entries().filter{entry->entry.word !in removed&&entry.context.none(removed::contains)}
            it.restore(kept)
            phrasesChanged=true
            resetContext()
        }
        return true
    }

    fun forget(){
        model.clearLearned(if(language.english)AdaptiveNgramModel.DEFAULT_SEED_PHRASES else emptyList())
        touchOffsets.clear()
        learnedSpellings=emptyMap()
        resetTrace()
        corrector.forgetRecentAnswers()
        personal?.let{it.clear();phrasesChanged=true}
        resetContext()
        conveniencesReset()
    }

    private fun offerable(word:String)=
        (suggestSwears||word !in swearWords)&&!SuggestionWordRules.isExcluded(word,language)

    /// Removes tracking parameters and redirect wrappers from links in text.
    object Links{
        private const val CAMPAIGN_PREFIX="utm_"
        const val CARET_READ_CHARS=4096
        private const val ENDS_LINK="<>\"`\u201C\u201D\u00AB\u00BB"
        const val MAX_CHARS=100_000
        private const val MAX_TAIL=3
        private const val PATH_TOKEN_MARKS="_-."
        private const val SEPARATOR="://"
        private const val TOKEN_MARKS="-_.%+~"
        private const val TRAILING=".,;:!?'\u2026"
        private val TRACKERS=setOf(
            "fbclid","gclid","gbraid","wbraid","dclid","msclkid","mc_cid","mc_eid","igshid","igsh",
            "twclid","ttclid","yclid","_hsenc","_hsmi","mkt_tok","srsltid")
        private val AMAZON_HOSTS=listOf("amazon.com","amazon.co.uk","amazon.de","amazon.fr","amazon.it","amazon.es","amazon.ca","amazon.com.au","amazon.co.jp","amazon.in","amazon.com.br","amazon.com.mx","amazon.nl","amazon.se","amazon.pl","amazon.com.tr","amazon.com.be","amazon.sg","amazon.ae","amazon.sa","amazon.eg")
        private val EBAY_HOSTS=listOf("ebay.com","ebay.co.uk","ebay.de","ebay.fr","ebay.it","ebay.es","ebay.ca","ebay.com.au")
        private val SITE_TRACKERS=listOf(
            listOf("youtube.com","youtu.be") to setOf("si","pp","feature"),
            listOf("spotify.com") to setOf("si"),
            AMAZON_HOSTS to setOf("ref_","ascsubtag","linkcode","linkid","creativeasin"),
            listOf("tiktok.com") to setOf("is_from_webapp","sender_device"),
            listOf("x.com","twitter.com") to setOf("t","ref_src"),
            EBAY_HOSTS to setOf("_trkparms","_trksid"),
            listOf("linkedin.com") to setOf("trk","trkinfo"),
            listOf("reddit.com") to setOf("share_id"),
        )
        /// Redirectors whose address carries the destination in the query.
        private val WRAPPERS=listOf(
            Wrapper(listOf("google.com","www.google.com"),"/url",listOf("q","url")),
            Wrapper(listOf("l.facebook.com","lm.facebook.com"),"/l.php",listOf("u")),
            Wrapper(listOf("youtube.com","www.youtube.com","m.youtube.com"),"/redirect",listOf("q")),
        )
        private val SCHEMES=listOf("https","http")
        // Closing brackets mapped to their openers.
        private val CLOSERS=mapOf(')' to '(', ']' to '[', '}' to '{')
        private class Wrapper(val hosts:List<String>,val path:String,val targets:List<String>)
        /// The text with every changed link cleaned, or null when nothing changed.
        fun clean(text:String):String?{
            if(text.length>MAX_CHARS) return null
            var next=0;var copied=0;var out:StringBuilder?=null
            while(true){
                val scheme=nextLink(text,next)?:break;val end=linkEnd(text,scheme)
                val source=text.substring(scheme,end);val cleaned=cleanLink(source)
                if(cleaned!=source){
                    if(out==null)out=StringBuilder(text.length)
                    out.append(text,copied,scheme).append(cleaned);copied=end
                }
                next=maxOf(end,scheme+1)
            }
            return out?.append(text,copied,text.length)?.toString()
        }
        /// The cleaned form of the link that ends at the caret, or null.
        fun atCaret(before:String,after:String,whole:Boolean):LinkAtCaret?{
            if(before.length>CARET_READ_CHARS||!endsAt(after)) return null
            // Start of the word the caret is in.
            val start=before.indexOfLast{it.isWhitespace()}+1
            if(start==0&&!whole) return null
            var index=nextLink(before,start)?:return null
            var end=linkEnd(before,index)
            // Walk forward to the link that reaches the caret.
            while(!reachesCaret(before.substring(end))){
                index=nextLink(before,index+1)?:return null
                end=linkEnd(before,index)
            }
            val tail=before.substring(end);val source=before.substring(index,end)
            val cleaned=cleanLink(source);if(cleaned==source)return null
            return LinkAtCaret(before.length-index,cleaned+tail,host(cleaned.substringBefore('?').substringBefore('#')),before.substring(index))
        }
        private fun cleanLink(link:String):String=
            unwrap(link)?.let{cleanParts(it)}?:cleanParts(link)
        private fun cleanParts(link:String):String{
            val fragment=link.indexOf('#')
            val query=link.indexOf('?').takeUnless{fragment>=0&&fragment<it}?:-1
            val cut=if(query>=0)query else if(fragment>=0)fragment else link.length
            val beforeQuery=link.substring(0,cut)
            val domain=host(beforeQuery)
            val path=if(onHosts(domain,AMAZON_HOSTS)) withoutRefSegment(beforeQuery) else beforeQuery
            if(query<0) return if(path.length==beforeQuery.length)link else path+link.substring(cut)
            val returnFragment=if(fragment>=0)link.substring(fragment) else ""
            val rawQuery=link.substring(query+1,if(fragment>=0)fragment else link.length)
            val extraTrackers=SITE_TRACKERS.filter{onHosts(domain,it.first)}.flatMap{it.second}.toSet()
            val parts=rawQuery.split('&')
            val pairs=parts.filterNot{tracks(it,extraTrackers)}
            if(pairs.size==parts.size&&path.length==beforeQuery.length) return link
            return if(pairs.any{it.isNotEmpty()}) path+"?"+pairs.joinToString("&")+returnFragment else path+returnFragment
        }
        private fun tracks(parameter:String,siteNames:Set<String>):Boolean{
            val name=parameter.substringBefore('=').lowercase(Locale.ROOT)
            val campaign=name.startsWith(CAMPAIGN_PREFIX)&&name.all{it.isLetterOrDigit()||it=='_'}
            if(name !in TRACKERS&&!campaign&&name !in siteNames) return false
            return parameter.substringAfter('=',"").all{it.isLetterOrDigit()||it in TOKEN_MARKS}
        }
        private fun onHosts(host:String,hosts:List<String>)=hosts.any{host==it||host.endsWith(".$it")}
        private fun withoutRefSegment(base:String):String{
            val firstSlash=base.indexOf('/',base.indexOf(SEPARATOR)+3).takeIf{it>=0}
                ?:return base
            val marker=base.indexOf("/ref=",firstSlash).takeIf{it>=0}?:return base
            val end=base.indexOf('/',marker+1).takeIf{it>=0}?:base.length
            val value=base.substring(marker+5,end)
            if(value.isEmpty()||value.any{!it.isLetterOrDigit()&&it !in PATH_TOKEN_MARKS}) return base
            return base.substring(0,marker)+base.substring(end)
        }
        private fun unwrap(link:String):String?{
            val fragment=link.indexOf('#')
            val queryMark=link.indexOf('?')
            if(queryMark<0||(fragment>=0&&fragment<queryMark)) return null
            val beforeQuery=link.substring(0,queryMark)
            val domain=host(beforeQuery)
            val rest=beforeQuery.substringAfter(SEPARATOR)
            val path=rest.indexOf('/').takeIf{slash->slash>=0}?.let{slash->rest.substring(slash)}.orEmpty()
            val wrapper=WRAPPERS.firstOrNull{domain in it.hosts&&path==it.path}?:return null
            val tail=link.substring(queryMark+1,if(fragment>=0)fragment else link.length)
            val pairs=tail.split('&')
            for(name in wrapper.targets){
                val value=pairs.firstOrNull{it.substringBefore('=').lowercase(Locale.ROOT)==name&&it.contains('=')}
                    ?.substringAfter('=')?:continue
                val decoded=percentDecoded(value)?:return null
                val scheme=decoded.substringBefore(SEPARATOR,"").lowercase(Locale.ROOT)
                return decoded.takeIf{scheme in SCHEMES&&it.length>scheme.length+3&&
                    it.none{c->c.isWhitespace()||c in ENDS_LINK||Character.isISOControl(c)}}
            }
            return null
        }
        // Strict UTF-8 percent decoding; null for malformed input.
        private fun percentDecoded(value:String):String?{
            if('%' !in value)return value
            val bytes=ArrayList<Byte>(value.length)
            var index=0
            while(index<value.length){
                val c=value[index]
                if(c=='%'){
                    if(index+2>=value.length) return null
                    val byte=hex(value[index+1],value[index+2])?:return null
                    bytes.add(byte.toByte())
                    index+=3
                }else{
                    val pair=c.isHighSurrogate()&&index+1<value.length&&value[index+1].isLowSurrogate()
                    if(c.isSurrogate()&&!pair)return null
                    val next=index+(if(pair)2 else 1)
                    for(b in value.substring(index,next).encodeToByteArray())bytes.add(b)
                    index=next
                }
            }
            return try{bytes.toByteArray().decodeToString(throwOnInvalidSequence=true)}catch(e:Exception){null}
        }
        private fun hex(high:Char,low:Char)="$high$low".toIntOrNull(16)
        /// Whether only a short run of trailing marks or closers lies between the link and the caret.
        private fun reachesCaret(tail:String)=tail.length<=MAX_TAIL&&tail.all{it in TRAILING||it in CLOSERS.keys}
        /// Whether the text after the caret lets a link end there.
        private fun endsAt(after:String):Boolean{
            if(after.isEmpty()) return true
            val first=after[0]
            if(first.isWhitespace()||first in ENDS_LINK||first in CLOSERS.keys) return true
            if(first !in TRAILING) return false
            return after.length<2||after[1].isWhitespace()||after[1] in ENDS_LINK||after[1] in CLOSERS.keys
        }
        private fun host(base:String):String{
            var value=base.substringAfter(SEPARATOR)
            value=value.substringBefore('/')
            value=value.substringAfterLast('@')
            value=value.substringBefore(':')
            return value.lowercase(Locale.ROOT)
        }
        /// Start of the next recognised scheme, preceded by a boundary.
        private fun nextLink(text:String,from:Int):Int?{
            var i=text.indexOf(SEPARATOR,from);var result:Int?=null
            while(i>=0&&result==null){
                for(scheme in SCHEMES){
                    val start=i-scheme.length
                    if(start>=from&&text.regionMatches(start,scheme,0,scheme.length,ignoreCase=true)&&
                        (start==0||!text[start-1].isLetterOrDigit())){result=start;break}
                }
                i=text.indexOf(SEPARATOR,i+1)
            }
            return result
        }
        private fun linkEnd(text:String,start:Int):Int{
            val open=HashMap<Char,Int>();var i=start
            while(i<text.length){
                val c=text[i]
                if(c.isWhitespace()||c in ENDS_LINK) break
                val opener=CLOSERS[c]
                if(opener!=null){
                    // A closer without a matching opener inside the link ends it.
                    val count=open[opener]?:0
                    if(count==0) break
                    open[opener]=count-1
                }else if(c in CLOSERS.values) open[c]=(open[c]?:0)+1
                i++
            }
            while(i>start&&text[i-1] in TRAILING)i--
            return i
        }
    }

    class TapOffset(val letter:String,val count:Int,val dx:Float,val dy:Float)

    class Options(
        val british:String?=null,
        val packs:List<String> = emptyList(),
        val blocked:List<String> = emptyList(),
        val vocabulary:String?=null,
        val spellings:String?=null,
        val epochDay:Long=0,
        val personalLearning:Boolean=false,
    ) { companion object { val NONE=Options() } }

    /// Short rewrites of selected text in one of a few styles.
    object Rewrites{
        const val LIMIT=600
        val styles=listOf("shorter","formal","friendly")
        private fun style(name:String):RewriteStyle?=when(name){
            "shorter"->RewriteStyle.SHORTER
            "formal"->RewriteStyle.FORMAL
            "friendly"->RewriteStyle.FRIENDLY
            else->null
        }
        /// Whether the text is short enough and has at least two parts with letters.
        fun offered(text:String?):Boolean=
            text!=null&&text.length<=LIMIT&&Regex("\\s+").split(text.trim()).count{part->part.any{it.isLetter()}}>=2
        /// The selection split into its surrounding whitespace and trimmed body, or null.
        fun selected(text:String):Selected?{
            if(text.length>LIMIT||text.count{it.isLetter()}<2) return null
            return Selected(text.take(text.length-text.trimStart().length),text.trim(),text.takeLast(text.length-text.trimEnd().length))
        }
        fun prompt(style:String,text:String):String?=this.style(style)?.let{Rewriting.prompt(it,text)}
        fun clean(original:String,reply:String,style:String):String?=this.style(style)?.let{Rewriting.clean(original,reply,it)}
    }

    class Selected(val leading:String,val body:String,val trailing:String)

    /// Sites the user has typed, offered back as completions once seen often enough.
    class Sites(tlds:String,saved:String?){
        private class Entry(val host:String,val count:Int,val day:Long)
        class Offer(val host:String,val text:String)
        private var run:String?=null
        private val entries= LinkedHashMap<String,Entry>()
        private val endings: Set<String>
        init{
            endings=DomainHosts.parseTlds(tlds.lineSequence())
            var restoredEntries=0
            for(entry in decode(saved.orEmpty())){
                if(entry.count<1||entry.host in entries||restoredEntries>=MAX) continue
                entries[entry.host]=Entry(entry.host,entry.count.coerceAtMost(MAX_COUNT),entry.day)
                restoredEntries++
            }
        }

        var changed=false
            private set
        val count:Int get()=entries.size
        val offeredCount:Int get()=offered().size
        private fun dotted(host:String)=host.contains('.')

        private var offeredNow:List<Entry>?=null

        /// Entries seen at least OFFER_AFTER times, in ORDER; cached until the next change.
        private fun offered():List<Entry> =
            offeredNow?:entries.values.filter{it.count>=OFFER_AFTER}.sortedWith(ORDER).also{offeredNow=it}

        /// Tracks the token being typed at the end of the text.
        fun appended(before:String?,text:String){
            if(before==null){reset();return}
            val owned=if(before.isEmpty()||before.last().isWhitespace()) ""
            else run?.takeIf{it.isNotEmpty()&&endsWith(before,it)}
            val lastSpace=text.indexOfLast{it.isWhitespace()}
            val line=if(lastSpace<0)text else text.substring(lastSpace+1)
            run=if(line.length<text.length) line
            else owned?.plus(text)?.takeIf{it.length<=MAX_CHARS}
        }

        fun deleted(before:String,chars:Int){
            val owned=run?:return
            run=owned.takeIf{chars in 1..it.length&&endsWith(before,it)}?.dropLast(chars)
        }
        fun reset(){run=null}

        fun keep(beforeCursor:String){if(current(beforeCursor)==null)run=null}

        /// The tracked token when it is still the whole last word of the text.
        private fun current(before:String):String?=run?.takeIf{it.isNotEmpty()&&endsWith(before,it)}

        private fun endsWith(before:String,owned:String)=
            before.endsWith(owned)&&(before.length==owned.length||before[before.length-owned.length-1].isWhitespace())

        /// Counts the finished token when it is a host. Returns whether it was recorded.
        fun finished(beforeCursor:String,afterCursor:String?,epochDay:Long):Boolean{
            if(run?.let(::dotted)!=true) return false
            val committed=current(beforeCursor)?:return false
            val completed=DomainHosts.host(committed,endings)?:return false
            if(!afterCursor.isNullOrEmpty()&&!afterCursor[0].isWhitespace()) return false
            val previous=entries[completed]
            if(previous==null&&entries.size>=MAX)
                entries.remove(entries.values.minWithOrNull(EVICTION)!!.host)
            entries[completed]=Entry(completed,minOf((previous?.count?:0)+1,MAX_COUNT),epochDay)
            run=null;changed();return true
        }

        fun offer(beforeCursor:String,afterCursor:String?,address:Boolean,mail:Boolean,wordCompletes:()->Boolean):Offer?{
            if(!afterCursor.isNullOrEmpty()&&!afterCursor[0].isWhitespace()&&afterCursor[0] !in CLOSERS) return null
            val entries=offered()
            if(entries.isEmpty()) return null
            val lastSpace=beforeCursor.indexOfLast{it.isWhitespace()}
            val word=if(lastSpace<0)beforeCursor else beforeCursor.substring(lastSpace+1)
            val typing=DomainHosts.typing(word)?:return null
            // Fewer typed characters are needed after an at sign or in an address field.
            val minimum=when{
                word.contains('@')->MAIL_CHARS
                mail->return null
                address||word.contains("://")->ADDRESS_CHARS
                else->TEXT_CHARS
            }
            if(typing.length<minimum) return null
            val entry=entries.firstOrNull{it.host.length>typing.length&&it.host.startsWith(typing)}?:return null
            // In plain text an undotted token yields to a word that completes.
            if(minimum==TEXT_CHARS&&!typing.contains('.')&&wordCompletes()) return null
            return Offer(entry.host,entry.host.substring(typing.length))
        }

        /// Marks an offered host as used today.
        fun taken(host:String,epochDay:Long){
            run=null
            val previous=entries[host]?:return
            if(previous.day==epochDay)return
            entries[host]=Entry(host,previous.count,epochDay)
            changed()
        }

        fun forget(){
            run=null
            if(entries.isEmpty()) return
            entries.clear()
            changed()
        }

        private fun changed(){offeredNow=null;changed=true}

        /// The saved form: a header line, then host, count and day per line.
        fun text():String=buildString{
            append(HEADER).append('\n')
            for(entry in entries.values)append(entry.host).append('\t').append(entry.count).append('\t').append(entry.day).append('\n')
        }
        fun saved(){changed=false}

        /// Reads the saved form; rows that do not parse are skipped.
        private fun decode(file:String):List<Entry>{
            val lines=file.split('\n').map{it.removeSuffix("\r")}
            if(lines.firstOrNull()!=HEADER) return emptyList()
            return lines.drop(1).mapNotNull{line->
                val fields=line.split('\t');if(fields.size!=3)return@mapNotNull null
                val count=fields[1].toIntOrNull()?:return@mapNotNull null
                val day=fields[2].toLongOrNull()?:return@mapNotNull null
                if(HOST.matches(fields[0]))Entry(fields[0],count,day) else null
            }
        }

        private companion object{
            const val ADDRESS_CHARS=2
            const val CLOSERS=")]}>\"'.,;:!?"
            const val HEADER="localtype-domains 1"
            const val MAIL_CHARS=1
            const val MAX=64
            const val MAX_CHARS=260
            const val MAX_COUNT=9999
            const val OFFER_AFTER=2
            const val TEXT_CHARS=3
            val HOST=Regex("[a-z0-9-]+(?:\\.[a-z0-9-]+)+")
            /// Offer order: most used, then most recent, then by host.
            val ORDER=compareByDescending<Entry>{it.count}.thenByDescending{it.day}.thenBy{it.host}
            /// Eviction order: the oldest day first, then the fewest uses.
            val EVICTION=compareBy<Entry>{it.day}.thenBy{it.count}.thenByDescending{it.host}
        }
    }

    private class TracedWord(val word:String,val touches:List<Touch?>,val corrected:Boolean)

    private companion object{
        const val ANCHOR_CHARS=64
        const val COMMON_SPELLING_SCORE=40
        const val DOT_SPACE_MIN_SCORE=40
        const val PHRASE_CONTEXTS=512
        const val SAVED_GROWN_CHARS=4
        const val SNAPSHOT_MAGIC=1280593996
        const val SNAPSHOT_VERSION=1
    }
}
