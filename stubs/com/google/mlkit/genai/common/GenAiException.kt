// Stand-in for ML Kit GenAI's common types (not served by any registry here): only the members
// LocalType calls. See README, "Stand-ins".
package com.google.mlkit.genai.common

/** A GenAI failure with its numeric error code. */
class GenAiException(val errorCode: Int, message: String? = null) : Exception(message)

/** One step of a system model download. */
sealed class DownloadStatus {
    class DownloadFailed(val e: GenAiException) : DownloadStatus()
}
