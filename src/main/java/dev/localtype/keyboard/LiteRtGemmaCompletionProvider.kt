package dev.localtype.keyboard

import android.app.ActivityManager
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import dev.localtype.modelkit.GemmaArtifact
import dev.localtype.modelkit.GemmaModelFiles
import dev.localtype.modelkit.GemmaStatus
import dev.localtype.modelkit.ModelDownloadProgress
import dev.localtype.modelkit.ModelDownloads
import dev.localtype.modelkit.ModelImportRules
import dev.localtype.modelkit.PinnedModel
import dev.localtype.modelkit.SharedModelClient
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.URL
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The keyboard's Gemma provider. The model file comes, in preference order:
 *
 *  1. our own model: a file the user imported, or one the inline download fetched;
 *  2. the launcher's shared model over the shared-model client, borrowed while we
 *     have none of our own;
 *  3. nothing, in which case the status is MODEL_FILE_MISSING.
 */
class LiteRtGemmaCompletionProvider(private val appContext: Context) :
    FoundationModelProvider, FoundationModelInstaller {

    override val label: String = "Gemma"
    override val displayName: String = "Gemma"

    private val files = GemmaModelFiles(appContext)
    private val client = RemoteModelClient(appContext)
    private val peer = SharedModelClient(
        appContext, LAUNCHER_PACKAGE,
        appContext.resources.getStringArray(R.array.modelkit_known_certs).toList(),
        true,
    )

    /**
     * True while text generations borrow the launcher's model: set by [askPeer] when the
     * peer answers with a model, cleared when our own model answers the status.
     */
    @Volatile private var usingPeer = false

    private suspend fun askPeer(peek: Boolean): SharedModelClient.Peer =
        peer.status(peek).also {
            // Any other peer outcome, or an answer of MODEL_FILE_MISSING, clears the flag, so one
            // failed ask stops borrowing.
            usingPeer = it is SharedModelClient.Peer.Answered &&
                it.status != GemmaStatus.MODEL_FILE_MISSING
        }

    private suspend fun SharedModelClient.ask(
        ask: KeyboardGemma.Ask,
        timeoutMs: Long,
    ): String? = generate(ask.prompt, ask.sampling, ask.maxTokens, timeoutMs)

    private val importRunning = AtomicBoolean(false)
    @Volatile private var importPercent: Int? = null
    override val importProgress: Int? get() = importPercent
    private fun modelDir() = files.directory
    private fun modelFile() = files.imported
    private fun nameFile() = files.importedName
    private fun downloaded() = files.downloaded

    // ── Inline acquisition surface (downloader) ──

    override val downloadableModel: PinnedModel
        get() = GemmaArtifact.MODEL

    override fun startDownload(context: Context, wifiOnly: Boolean): kotlin.Result<Unit> {
        // A model host that can't even be resolved means this app can't reach the network.
        if (networkBlockedForApp(context)) {
            return kotlin.Result.failure(NetworkPermissionDenied())
        }
        // Same rules as an import, with the partial download already on disk credited
        // to the free space.
        val am = context.getSystemService(ActivityManager::class.java)!!
        val mem = android.app.ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }
        modelDir().mkdirs()
        // The partial file is resumed, not rewritten, so its bytes already count toward the
        // artifact size.
        val resume = downloaded().partial.takeIf { it.isFile }?.length() ?: 0L
        ModelImportRules.check(
            GemmaArtifact.MODEL.fileName, GemmaArtifact.MODEL.bytes,
            freeBytes = modelDir().usableSpace + resume,
            ramBytes = mem.totalMem, lowRamDevice = am.isLowRamDevice,
        ).let {
            if (it is ModelImportRules.Verdict.Rejected) {
                return kotlin.Result.failure(IllegalStateException(it.reason))
            }
        }
        return ModelDownloads.start(context, wifiOnly)
    }

    private fun networkBlockedForApp(context: Context): Boolean =
        runCatching {
            // Any failure counts as blocked, including a malformed URL, and the lookup blocks the
            // calling thread.
            InetAddress.getByName(URL(GemmaArtifact.MODEL.url).host)
        }.isFailure

    override fun cancelDownload(context: Context) = ModelDownloads.cancel(context)

    override fun downloadProgress(context: Context): ModelDownloadProgress =
        ModelDownloads.readProgress(context)

    override fun partialDownloadBytes(): Long =
        downloaded().partial.takeIf { it.isFile }?.length() ?: 0L

    /** Reload the client after the model files changed on disk. */
    fun onModelFilesChanged() = client.reload()

    override suspend fun status(): FoundationModelStatus {
        // Our own model wins whenever we have one; the peer answers only when we have none.
        if (files.active() != null) {
            val s = client.status()
            // Cleared here so a flag left by an earlier peer answer can't route generations to the
            // launcher.
            usingPeer = false
            return s
        }
        when (val peer = askPeer(peek = false)) {
            is SharedModelClient.Peer.Answered ->
                return FoundationModelStatus.valueOf(peer.status.name)
            else -> Unit
        }
        return FoundationModelStatus.MODEL_FILE_MISSING
    }

    override suspend fun predict(context: String, limit: Int, avoid: List<String>): List<String> =
        if (borrowing()) {
            val ask = KeyboardGemma.predict(context, limit, avoid)
            // Timeouts grow with the expected output: 15 s for predictions, 30 s for proofreading,
            // 60 s for chat.
            val text = peer.ask(ask, 15_000L)
            KeyboardGemma.readPrediction(text, limit, avoid)
        } else client.predict(context, limit, avoid)

    override suspend fun proofread(text: String): String? =
        if (borrowing()) {
            val ask = KeyboardGemma.proofread(text)
            KeyboardGemma.readProofread(text, peer.ask(ask, 30_000L))
        } else client.proofread(text)

    override suspend fun generate(prompt: String): String? =
        if (borrowing()) {
            peer.ask(KeyboardGemma.chat(prompt), 60_000L)
        } else client.generate(prompt)

    /**
     * Whether the model in use is borrowed from the launcher: we have none of our own
     * and a peek at the peer found a model there.
     */
    override suspend fun sharedFromPeer(): Boolean {
        if (files.active() != null) return false  // our own model
        // Called only for its side effect on usingPeer, with peek so the peer is only asked, not
        // made to load its model.
        askPeer(peek = true)
        return usingPeer
    }

    /**
     * Whether the active model is the downloaded one and the launcher has a model too.
     */
    override suspend fun peerHasCopyToo(): Boolean {
        // A missing active model compares unequal to the downloaded file, so this is false
        // whenever we hold no model at all.
        if (files.active() != downloaded().model) return false
        return peerHasModel(peer.status(peek = true))
    }

    /** Borrowing = no model of our own, and the peer answered with one. */
    private fun borrowing(): Boolean = usingPeer && files.active() == null
    override fun setKeepLoaded(keep: Boolean) { client.keepLoaded = keep }

    override fun installedModel(): InstalledModel? {
        val f = files.active() ?: return null
        if (f == modelFile()) {
            // A missing, blank or whitespace-only name file falls back to the model file's own
            // name.
            val name = nameFile().takeIf { it.isFile }?.readText()?.trim()?.ifEmpty { null } ?: f.name
            return InstalledModel(name, f.length())
        }
        // The downloaded file is named after the pinned artifact.
        val model = GemmaArtifact.MODEL
        // Reports the pinned artifact's name and size, not the length of the file on disk.
        return InstalledModel(model.displayName, model.bytes)
    }

    override fun install(
        context: Context,
        source: Uri,
        onProgress: (Int) -> Unit,
        onResult: (kotlin.Result<InstalledModel>) -> Unit,
    ) {
        if (!importRunning.compareAndSet(false, true)) {
            // The failure still arrives on a new thread, like a real result, so onResult never
            // runs on the caller's thread.
            Thread {
                onResult(kotlin.Result.failure(
                    IllegalStateException("A model file is already being imported.")))
            }.start()
            return
        }
        importPercent = 0
        Thread {
            val result = runCatching { copyIntoPlace(context, source, onProgress) }
            // Progress and the running flag are reset before onResult, so the callback may start
            // another import.
            importPercent = null
            importRunning.set(false)
            onResult(result)
        }.start()
    }

    /**
     * The file is copied into our own storage, never opened in place.
     */
    private fun copyIntoPlace(
        context: Context,
        source: Uri,
        onProgress: (Int) -> Unit,
    ): InstalledModel {
        val (displayName, displaySize) = queryNameAndSize(context, source)
        // Check size, free space and RAM before starting the copy.
        val am = context.getSystemService(android.app.ActivityManager::class.java)!!
        val ram = android.app.ActivityManager.MemoryInfo().also { mem ->
            am.getMemoryInfo(mem)
        }
        modelDir().mkdirs()
        ModelImportRules.check(
            displayName, displaySize, freeBytes = modelDir().usableSpace, ramBytes = ram.totalMem,
            lowRamDevice = am.isLowRamDevice,
        ).let { if (it is ModelImportRules.Verdict.Rejected) error(it.reason) }
        // Lives in the model directory, so the rename below stays within one directory.
        val pending = File(modelDir(), "keyboard-gemma.litertlm.pending")
        // `use` closes the streams on every path; any failure deletes the pending file.
        try {
            context.contentResolver.openInputStream(source)?.use { input ->
                pending.outputStream().use { out ->
                    val buffer = ByteArray(1 shl 20)
                    var copied = 0L
                    var lastPercent = -1
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        out.write(buffer, 0, read)
                        copied += read
                        // Null size (many content providers) = indeterminate bar.
                        if (displaySize != null && displaySize > 0) {
                            // Long arithmetic, so 512 MiB copied of 2048 MiB gives 25 without
                            // overflow.
                            val percent = (copied * 100 / displaySize).toInt()
                            // Reports only when the whole percent changes, so a copy makes at most
                            // one callback per percent, not one per buffer.
                            if (percent != lastPercent) {
                                lastPercent = percent
                                importPercent = percent
                                onProgress(percent)
                            }
                        }
                    }
                }
            } ?: throw IllegalArgumentException("Couldn't read the selected file.")
            // Anything under 16 MiB can't be a model.
            if (pending.length() < (16L shl 20)) {
                throw IllegalArgumentException("That file is too small to be a language model.")
            }
            // The new bytes move in first, then the old NPU attempt marker goes.
            if (!pending.renameTo(modelFile())) throw IllegalArgumentException("Couldn't move the model into place.")
            // A null name is stored as an empty string, which installedModel treats as no name and
            // replaces with the file name.
            nameFile().writeText(displayName ?: "")
            files.npuAttemptMarker(modelFile()).delete()  // its crash record goes WITH its bytes
            client.reload()  // a held handle from a previous model must not survive the swap
        } catch (t: Throwable) {
            pending.delete()
            throw t
        }
        pending.delete()  // no-op after a successful rename
        return InstalledModel(displayName?.takeIf { it.isNotEmpty() } ?: MODEL_FILE_NAME, modelFile().length())
    }

    override fun hasModelFiles(): Boolean {
        // Our imported files first, then whatever the downloader holds.
        listOf(modelFile(), nameFile(), files.npuAttemptMarker(modelFile())).let {
            if (it.any(File::exists)) return true
        }
        return downloaded().hasModelFiles()
    }

    /**
     * Drop every model file this app holds for this role: the import, its name file and
     * NPU attempt marker, and the downloaded model; then reset the download progress.
     * The client is reloaded and unbound first so it holds no handle to the files.
     */
    override fun remove() {
        client.reload()
        client.unbind()
        // Stops at the first file that survives, leaving the downloaded model and progress
        // untouched.
        listOf(modelFile(), nameFile(), files.npuAttemptMarker(modelFile())).forEach { file ->
            Files.deleteIfExists(file.toPath())
            // A file that survived the delete fails the removal.
            if (file.exists()) throw IOException("Some Gemma files could not be removed. Try again.")
        }
        downloaded().remove()
        ModelDownloads.writeProgress(
            appContext, ModelDownloadProgress(ModelDownloadProgress.State.IDLE))
    }

    private fun queryNameAndSize(context: Context, source: Uri): Pair<String?, Long?> {
        context.contentResolver.query(source, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
            ?.use { cursor ->
                if (!cursor.moveToFirst()) return null to null
                // A column may be missing (index -1) or hold null.
                val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                val name = if (nameIndex >= 0) cursor.getString(nameIndex) else null
                val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                val size = if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) cursor.getLong(sizeIndex) else null
                return name to size
            }
        // A null cursor gives no name and no size; the import rules then check a null size.
        return null to null
    }

    override fun close() {
        // Unbind both the model client and the launcher peer.
        client.unbind()
        peer.unbind()
    }

    private companion object {
        const val MODEL_FILE_NAME = "keyboard-gemma.litertlm"
        /** Package of the launcher that shares its model. */
        const val LAUNCHER_PACKAGE = "dev.localtype.launcher"
    }
}

/** True when the peer answered with any status other than
 * [GemmaStatus.MODEL_FILE_MISSING]; a peer that has not answered does not
 * count as having the model. */
internal fun peerHasModel(answer: SharedModelClient.Peer): Boolean =
  answer is SharedModelClient.Peer.Answered &&
    answer.status != GemmaStatus.MODEL_FILE_MISSING
