/*
 * Decides whether the model counts as set up: SparkleRules combines the system downloader's
 * status, whether an installed model exists, and whether one is shared from a peer.
 */
package dev.localtype.keyboard

internal class SparkleSetUpCheck(private val service: LocalTypeInputMethodService) {
    suspend operator fun invoke(): Boolean {
        val providerStatus = FoundationModelProviderFactory.systemDownloader(service).status()
        val installer = FoundationModelProviderFactory.installer(service)
        val localModel = installer.installedModel() != null
        // The peer check runs only when no local model exists; otherwise false is passed.
        val sharedFromPeer = if (localModel) false else installer.sharedFromPeer()
        return SparkleRules.modelSetUp(providerStatus, localModel, sharedFromPeer)
    }
}
