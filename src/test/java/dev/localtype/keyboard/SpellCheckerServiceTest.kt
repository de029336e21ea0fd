/*
 * Opens spell-checker sessions on LocalTypeSpellCheckerService through its binder, as the
 * text-services system does, and checks the suggestion flags and words returned per locale,
 * including words read from the user dictionary. Replies come through a session listener into a
 * shared list, so each check clears the list, opens a new session and reads the list once the call
 * returns.
 */
package dev.localtype.keyboard

import android.content.Intent
import android.provider.UserDictionary
import android.view.textservice.SentenceSuggestionsInfo
import android.view.textservice.SuggestionsInfo
import android.view.textservice.TextInfo
import com.android.internal.textservice.ISpellCheckerService
import com.android.internal.textservice.ISpellCheckerServiceCallback
import com.android.internal.textservice.ISpellCheckerSession
import com.android.internal.textservice.ISpellCheckerSessionListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.fakes.BaseCursor
import org.robolectric.Shadows.shadowOf

/** Sessions opened the way the text-services system opens them: through the service's binder. */
@RunWith(RobolectricTestRunner::class)
class SpellCheckerServiceTest {
    private val replies = mutableListOf<SuggestionsInfo>()
    /**
     * Lazy, so the service is set up and bound once per test, on first use.
     */
    private val binder by lazy { Robolectric.setupService(LocalTypeSpellCheckerService::class.java).onBind(Intent()) }

    private fun open(locale: String): ISpellCheckerSession {
        var session: ISpellCheckerSession? = null
        val listener = object : ISpellCheckerSessionListener.Stub() {
            override fun onGetSuggestions(results: Array<SuggestionsInfo>) { replies += results }
            override fun onGetSentenceSuggestions(results: Array<SentenceSuggestionsInfo>) {}
        }
        ISpellCheckerService.Stub.asInterface(binder).getISpellCheckerSession(locale, listener, null, 0,
            object : ISpellCheckerServiceCallback.Stub() {
                override fun onSessionCreated(created: ISpellCheckerSession?) { session = created }
            })
        // session!! holds only if the service calls onSessionCreated before
        // getISpellCheckerSession returns.
        return session!!
    }

    /** The flags and suggestions for each word, in order. */
    private fun check(locale: String, vararg words: String): List<Pair<Int, List<String>>> {
        replies.clear()
        // Each TextInfo gets its index as sequence number, and at most 5 suggestions are asked for
        // per word.
        open(locale).onGetSuggestionsMultiple(Array(words.size) { TextInfo(words[it], 0, it) }, 5, false)
        // Read right after the call, so the replies must already have arrived by then.
        return replies.map { info -> info.suggestionsAttributes to List(info.suggestionsCount) { info.getSuggestionAt(it) } }
    }

    @Test
    fun suggestsForAMisspelledWordAndNothingForARightOneInEachLanguage() {
        val typo = SuggestionsInfo.RESULT_ATTR_LOOKS_LIKE_TYPO
        val known = SuggestionsInfo.RESULT_ATTR_IN_THE_DICTIONARY
        // Each row destructures into locale, a correct word, a misspelling and a word expected
        // among its suggestions.
        for ((locale, right, wrong, meant) in listOf(
            listOf("en_US", "house", "recieve", "receive"),
            listOf("es", "gracias", "grasias", "gracias"),
            listOf("pt_BR", "amanhã", "obrigadu", "obrigado"),
        )) {
            val (good, bad) = check(locale, right, wrong)
            // A correct word is flagged as in the dictionary only, with no suggestions.
            assertEquals(locale, known to emptyList<String>(), good)
            assertEquals(locale, typo, bad.first)
            assertTrue("$locale: ${bad.second}", meant in bad.second)
        }
    }

    @Test
    fun aUserDictionaryWordIsKnownInItsFormAndLanguageAndOfferedForOtherCases() {
        val rows = object : BaseCursor() {
            var read = false
            override fun getColumnIndex(name: String) = listOf(UserDictionary.Words.WORD, UserDictionary.Words.LOCALE).indexOf(name)
            // Returns true on the first call only, so the cursor yields exactly one row.
            override fun moveToNext() = !read.also { read = true }
            // Column 0 is the word and 1 its locale, matching getColumnIndex.
            override fun getString(column: Int) = listOf("Quenya", "en_US")[column]
            override fun close() {}
        }
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).setCursor(UserDictionary.Words.CONTENT_URI, rows)

        // The en session accepts the en_US entry in its stored capitalisation, and offers it first
        // for the lowercase form.
        val (named, lower) = check("en", "Quenya", "quenya")
        assertEquals(SuggestionsInfo.RESULT_ATTR_IN_THE_DICTIONARY, named.first)
        assertEquals("Quenya", lower.second.first())
        // In a Spanish session the same word lacks the in-dictionary flag.
        assertEquals(0, check("es", "Quenya").single().first and SuggestionsInfo.RESULT_ATTR_IN_THE_DICTIONARY)
    }
}
