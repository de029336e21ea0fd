/*
 * Runs a SharedModelService inside the test process as if it were a second app. It gets its own
 * files directory, its own model file and sharing turned on, and it is registered under the
 * launcher's package name. A LiteRtGemmaCompletionProvider on the keyboard side must then bind to
 * it and proofread, but only when the launcher's signature passes the signing check. Calls are
 * made to look as if they come from the keyboard's uid. launcher() must run before the provider is
 * built, because it installs the package, registers the binder and sets the calling uid.
 */
package dev.localtype.keyboard

import android.app.ApplicationPackageManager
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.Process
import dev.localtype.modelkit.GemmaModelFiles
import dev.localtype.modelkit.ModelProtocol
import dev.localtype.modelkit.ModelSharing
import dev.localtype.modelkit.SharedModelService
import dev.localtype.modelkit.onMainLooper
import dev.localtype.modelkit.resetModelHost
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.delay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowBinder

/**
 * The keyboard, with no model of its own, borrows the launcher's. The launcher is another app: the
 * same SharedModelService plays it, with its own files, installed as `dev.localtype.launcher` under
 * the stand-in signer, and sees the keyboard as a caller from another uid.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LauncherBorrowTest.SigningPackageManager::class])
class LauncherBorrowTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Robolectric lacks hasSigningCertificate: answer it from the installed package's signatures. */
    @Implements(ApplicationPackageManager::class, isInAndroidSdk = false)
    class SigningPackageManager : ShadowApplicationPackageManager() {
        // True only for a SHA-256 certificate input that matches the SHA-256 digest of one of the
        // installed package's signatures; a package without signatures gives false.
        @Implementation
        fun hasSigningCertificate(packageName: String, certificate: ByteArray, type: Int): Boolean =
            type == PackageManager.CERT_INPUT_SHA256 &&
                RuntimeEnvironment.getApplication().packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
                    .signatures.orEmpty().any { MessageDigest.getInstance("SHA-256").digest(it.toByteArray()).contentEquals(certificate) }
    }

    /** Installs the launcher signed by [signer], with its own files, its model loaded and sharing on. */
    private fun launcher(signer: String) {
        // The host is reset first, so each test builds its own launcher from scratch.
        resetModelHost()
        // The package gets one signature made from the signer string's bytes, and the shadow above
        // hashes those same bytes.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = LAUNCHER
            signatures = arrayOf(Signature(signer.toByteArray()))
        })
        // Redirecting getNoBackupFilesDir puts the launcher's model and settings under
        // filesDir/launcher, apart from the keyboard's. Returning this from getApplicationContext
        // keeps code that reaches for the application context on those files too.
        val home = object : ContextWrapper(app) {
            override fun getNoBackupFilesDir() = File(app.filesDir, "launcher").apply { mkdirs() }
            override fun getApplicationContext() = this
        }
        // A file at the path GemmaModelFiles gives as imported, with its directory created first,
        // so the launcher has a model to load.
        GemmaModelFiles(home).imported.apply { parentFile!!.mkdirs(); writeText("weights") }
        ModelSharing.setEnabled(home, true)
        val service = SharedModelService()
        // The framework isn't attaching the service here, so reflection gives it the launcher
        // context as its base; otherwise it would read the keyboard's files.
        ContextWrapper::class.java.getDeclaredMethod("attachBaseContext", Context::class.java)
            .apply { isAccessible = true }.invoke(service, home)
        service.onCreate()
        val binder = service.onBind(Intent())
        // From now on, bindService to the launcher's component hands back this binder directly.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(LAUNCHER, SharedModelService::class.java.name), binder)
        // The launcher's own use loads its model; the keyboard then calls from another uid.
        Messenger(binder).send(Message.obtain(null, ModelProtocol.MSG_STATUS).apply {
            data = Bundle()
            // Replies go to a bare main-looper handler and are ignored.
            replyTo = Messenger(Handler(Looper.getMainLooper()))
        })
        // The uid is mapped to the keyboard's package so the service can look up who is calling.
        shadowOf(app.packageManager).setPackagesForUid(KEYBOARD_UID, app.packageName)
        // This is set after the status message, so only later calls arrive as the other uid.
        ShadowBinder.setCallingUid(KEYBOARD_UID)
    }

    @Test
    fun proofreadsOnTheLaunchersModelWhenTheKeyboardHasNone() {
        launcher("LocalType launcher stand-in signer")
        val gemma = LiteRtGemmaCompletionProvider(app)

        // Polls every 10 ms on the main looper until the provider leaves INITIALIZING, then
        // expects READY.
        assertEquals(FoundationModelStatus.READY, onMainLooper {
            while (gemma.status() == FoundationModelStatus.INITIALIZING) delay(10)
            gemma.status()
        })
        assertEquals("Hello world.", onMainLooper { gemma.proofread("hello world") })
    }

    @Test
    fun aLauncherUnderAnotherSignerIsNotAsked() {
        // Same setup, but the signature differs from the one the proofreading test accepts.
        launcher("someone else")

        assertEquals(FoundationModelStatus.MODEL_FILE_MISSING, onMainLooper { LiteRtGemmaCompletionProvider(app).status() })
        // The keyboard never binds to a launcher that fails the signing check, and it reports no
        // model.
        assertTrue(shadowOf(app).boundServiceConnections.isEmpty())
    }

    private companion object {
        const val LAUNCHER = "dev.localtype.launcher"
        /**
         * An app-range uid used for the keyboard as caller.
         */
        const val KEYBOARD_UID = Process.FIRST_APPLICATION_UID + 77
    }
}
