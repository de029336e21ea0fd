/*
 * Drives ModelChatActivity end to end under Robolectric: the model service is bound, a model file
 * is written where GemmaModelFiles expects an imported model, a question is typed and sent, and
 * the test polls until the reply shows.
 */
package dev.localtype.keyboard

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import dev.localtype.modelkit.GemmaModelFiles
import dev.localtype.modelkit.bindModelService
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The model chat asks the imported Gemma model through the model process (the LiteRT-LM stand-in answers). */
@RunWith(RobolectricTestRunner::class)
class ModelChatTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun aQuestionGetsTheModelsAnswer() {
        bindModelService(app)
        // parentFile!! assumes the imported path has a parent directory; mkdirs creates it before
        // the file is written.
        GemmaModelFiles(app).imported.apply { parentFile!!.mkdirs(); writeText("weights") }

        val chat = Robolectric.buildActivity(ModelChatActivity::class.java).setup().get()
        // A lambda, so each call walks the window again and sees views added after the reply
        // arrives.
        val views = { views(chat.window.decorView) }
        views().filterIsInstance<EditText>().single().setText("what is a keyboard")
        val send = views().filterIsInstance<Button>().single { it.text == chat.getString(R.string.model_chat_send) }
        // Polling first keeps performClick from acting on a disabled button.
        waitFor { send.isEnabled }
        send.performClick()
        waitFor { views().any { it is TextView && it.text.toString() == "What is a keyboard." } }
    }

    private fun waitFor(done: () -> Boolean) {
        // Up to 1,000 rounds, each advancing the main looper's clock by 50 ms and sleeping 5 ms of
        // real time so work off the main thread can progress; after that it fails.
        repeat(1_000) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
        throw AssertionError("timed out")
    }

    private fun views(view: View): Sequence<View> = sequenceOf(view) +
        ((view as? ViewGroup)?.let { group -> (0 until group.childCount).asSequence().flatMap { views(group.getChildAt(it)) } }
            ?: emptySequence())
}
