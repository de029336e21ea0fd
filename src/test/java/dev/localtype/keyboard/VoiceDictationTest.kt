package dev.localtype.keyboard

import android.os.Bundle
import android.speech.SpeechRecognizer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class VoiceDictationTest {
    @Test
    fun aHeardUtteranceIsFormattedIntoTheSentence() {
        val session = DictationSession()
        val inserted = mutableListOf<String>()
        lateinit var dictation: VoiceDictation
        // The service's events: a result becomes a session step, an insert is shaped by DictationText.
        val events = object : VoiceDictation.Events {
            override fun onPartial(text: String) = session.partial(text)
            override fun onResult(text: String) {
                // The cast makes the test fail if the session answers a final result with any step
                // other than an insert.
                val step = session.result(text) as DictationSession.Step.Insert
                inserted += DictationText.insertion("I said", step.text, dictation.formatted)
            }
            override fun onError(code: Int) = Unit
        }
        dictation = VoiceDictation(RuntimeEnvironment.getApplication(), events)
        session.start()
        assertTrue(dictation.listen(true, "en-US"))
        // The shadow of the latest recognizer is the one listen just created, so its triggers
        // reach these events.
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        recognizer.triggerOnPartialResults(results("Hello"))
        assertEquals("Hello", session.partial)
        recognizer.triggerOnResults(results("Hello there"))
        assertEquals(listOf(" hello there"), inserted)
    }

    private fun results(text: String) = Bundle().apply {
        putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
    }
}
