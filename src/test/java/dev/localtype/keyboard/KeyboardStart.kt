package dev.localtype.keyboard

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.text.InputType
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start (README): `mvn -q test -Dtest=KeyboardStart -Dtype="some sentence"` types the sentence
 * by touching the keyboard, prints the field after each word and saves target/start/keyboard.png;
 * `-Dtheme=DARK` (or LIGHT) sets Settings → Appearance → Theme first;
 * with `-Dscreens` it opens each screen instead and saves target/start/<Screen>.png. Its name keeps
 * it out of a plain `mvn test`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class KeyboardStart {
    @Test
    fun start() {
        if (System.getProperty("screens") != null) return screens()
        System.getProperty("theme")?.let { KeyboardSettings.setTheme(RuntimeEnvironment.getApplication(), ThemeMode.valueOf(it)) }
        val keyboard = KeyboardHarness(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_AUTO_CORRECT)
        for (word in Regex("\\S+\\s*|\\s+").findAll(System.getProperty("type") ?: "Hello wrold, this is LocalType. ")) {
            keyboard.type(word.value)
            println(keyboard.text)
        }
        KeyboardHarness.savePng(keyboard.service.window.window!!.decorView, File("target/start/keyboard.png"))
    }

    private fun screens() {
        RuntimeEnvironment.setQualifiers(KeyboardHarness.PHONE)
        for (screen in listOf<Class<out Activity>>(SettingsActivity::class.java, SetupActivity::class.java, ModelChatActivity::class.java)) {
            // Settings as the walkthrough opens it (otherwise the walkthrough opens first).
            val intent = Intent(RuntimeEnvironment.getApplication(), screen).putExtra(SetupActivity.SKIP, true)
            val activity = Robolectric.buildActivity(screen, intent).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            val file = File("target/start/${screen.simpleName}.png")
            KeyboardHarness.savePng(activity.window.decorView, file)
            println("${screen.simpleName}: $file")
        }
    }
}
