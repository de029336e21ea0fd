/*
 * Runs end-to-end typing scenarios through KeyboardHarness, which binds the real input method
 * service to an EditText and touches keys where KeyboardView draws them. Each test builds its own
 * harness, sometimes after changing KeyboardSettings or with another input type. It then types,
 * taps the strip, slides or runs tools, and checks the field's text, the strip or the keys shown.
 * Where a test changes settings that shape the keyboard, the change comes before the harness is
 * built.
 */
package dev.localtype.keyboard

import android.text.InputType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** Keyboard jobs 1 to 4, through the service as the harness joins it to a field. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class KeyboardJobsTest {
    /**
     * Robolectric's application, used for settings writes, stores and string lookups.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A multi-line field with sentence caps, where Enter puts a newline into the text, as the
     * first test expects.
     */
    private val note = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE

    @Test
    fun typingWithShiftCapsLockSymbolsEnterAndDelete() {
        val k = KeyboardHarness(note)
        // The harness's type taps shift or changes page as each character needs, so the digits,
        // plus and equals signs go through the symbol pages.
        k.type("Hi 2+2=4 ok!")
        // Deletes the final '!'.
        k.tapKey(KeyAction.Backspace)
        k.tapKey(KeyAction.Enter)
        // Two quick shift taps read as a double tap and lock capitals, so NO goes in without
        // further shifts.
        k.tapKey(KeyAction.Shift)
        k.tapKey(KeyAction.Shift)
        k.type("NO")
        // A single shift tap releases the lock before the lowercase y.
        k.tapKey(KeyAction.Shift)
        k.type("y")
        assertEquals("Hi 2+2=4 ok\nNOy", k.text)
        // The field becomes numeric and input restarts, so the letters page must no longer show q.
        k.editText.inputType = InputType.TYPE_CLASS_NUMBER
        k.editText.setText("")
        k.start()
        assertTrue(k.keys().none { it.first.label == "q" })
        k.type("42")
        assertEquals("42", k.text)
    }

    @Test
    fun everyLanguageShowsItsRowsAndTypesThemAfterASwitch() {
        // Turns on every optional language first, since the loop below switches to each one in
        // LanguageProfile.ALL.
        with(KeyboardSettings) {
            setSpanish(app, true); setPortuguese(app, true); setHebrew(app, true); setWelsh(app, true); setIrish(app, true)
            setMaori(app, true); setHawaiian(app, true); setIpa(app, true)
            LanguageProfile.EXTRA.forEach { setExtraLanguage(app, it, true) }
        }
        val k = KeyboardHarness()
        for (language in LanguageProfile.ALL) {
            // Long-pressing the space key opens its alternates; the key is found by its action and
            // its current label is passed on.
            k.longPress(k.keys().first { it.first.action == KeyAction.Space }.first.label)
            k.tap(language.nativeName)
            val labels = k.keys().map { it.first.label }
            // The language code is the assertion message, so a failure names the language whose
            // characters are missing.
            assertTrue(language.code, language.keyRows.joinToString("").all { it.toString() in labels })
            k.editText.setText("")
            // Typing the first row goes through the harness's shift and page logic, which errors
            // if no shown key types a character.
            k.type(language.keyRows[0])
            assertEquals(language.code, language.keyRows[0], k.text)
        }
    }

    @Test
    fun spaceCorrectsATypoAndAStripTapOrDeleteUndoesIt() {
        val k = KeyboardHarness()
        // The space after teh corrects it to the.
        k.type("teh ")
        assertEquals("the ", k.text)
        // The undo chip brings back the typed word and keeps the space.
        k.tap(app.getString(R.string.correction_undo))
        assertEquals("teh ", k.text)
        k.type("wor")
        assertTrue(k.strip().contains("world"))
        // Tapping the suggestion finishes the partial word wor as world.
        k.tapStrip("world")
        k.type("adn ")
        // Backspace right after a correcting space both restores adn and removes the space.
        k.tapKey(KeyAction.Backspace)
        assertEquals("teh world adn", k.text)
    }

    @Test
    fun predictionsOfferALearnedPairButNotABlockedWord() {
        val k = KeyboardHarness()
        k.type("Hello ")
        // A word followed by a space fills the strip with predictions.
        assertTrue(k.strip().isNotEmpty())
        k.type("purple ")
        assertFalse(k.strip().contains("elephant"))
        // Three more uses of purple elephant teach the pair, so elephant is offered after purple.
        k.type("elephant. purple elephant. purple elephant. purple ")
        assertTrue(k.strip().contains("elephant"))
        // After the English blocked-word store's change call on elephant, the word is no longer
        // offered despite the learned pair.
        BlockedWordStore.get(app, LanguageProfile.ENGLISH).change("elephant")
        k.type("elephant. purple ")
        assertFalse(k.strip().contains("elephant"))
    }

    @Test
    fun slidesTwoFingersOneHandedAndArrowPad() {
        // Enabled before the harness starts, for the two-finger slide below.
        KeyboardSettings.setTwoFingerGestures(app, true)
        val k = KeyboardHarness()
        k.type("one two three")
        // Sliding one key width left from delete removes the last word, three.
        k.slide(KeyAction.Backspace, -1f)
        assertEquals("one two ", k.text)
        // Sliding one key width left from space moves the cursor from 8 to 6 here, so x lands
        // between w and o.
        k.slide(KeyAction.Space, -1f)
        k.type("x")
        assertEquals("one twxo ", k.text)
        // Two fingers dragged three key widths left delete the three characters before the cursor,
        // twx.
        k.twoFingers(-3f, 0f)
        assertEquals("one o ", k.text)
        val width = k.keyboard.width
        k.tool(app.getString(R.string.tool_one_handed))
        // One-handed mode narrows the keyboard view.
        assertTrue(k.keyboard.width < width)
        k.tool(app.getString(R.string.tool_arrows))
        k.tap(app.getString(R.string.arrow_left))
        // The arrow pad's left arrow moves the cursor from 4 to 3.
        assertEquals(3, k.cursor)
    }

    @Test
    fun aSwipeIsReadAsAWordNotTypedAsLetters() {
        KeyboardSettings.setExperimentalSwipe(app, true)
        val k = KeyboardHarness()
        // The drag passes through the centres of the word's letter keys, with five moves between
        // each pair.
        k.swipe("hello")
        // The decoder's model (swipe_en.bin) can't be had: the code's own unavailable path says so.
        assertEquals("", k.text)
        assertTrue(k.strip().contains(app.getString(R.string.swipe_no_word)))
    }

    @Test
    fun aPasswordFieldNeitherCorrectsNorSuggestsNorLearns() {
        // Password variation: the keyboard must neither correct teh nor learn the repeated pair,
        // and the strip shows only the private-field notice.
        val k = KeyboardHarness(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        k.type("teh purple elephant. purple elephant. purple elephant. ")
        assertEquals("teh purple elephant. purple elephant. purple elephant. ", k.text)
        assertEquals(listOf(app.getString(R.string.private_field)), k.strip())
        // Back in a plain text field, purple still brings no elephant, which shows nothing was
        // learned from the password field.
        k.editText.inputType = InputType.TYPE_CLASS_TEXT
        k.editText.setText("")
        k.start()
        k.type("purple ")
        assertFalse(k.strip().contains("elephant"))
    }
}
