/*
 * Fetches a small JSON release description over HTTP and turns it into a ReleaseInfo, giving null
 * on any failure. fetchLatest opens a connection through open and reads the body only on a 200
 * status. readResponse caps the body size and accepts only valid UTF-8 before passing the text to
 * ReleaseInfo.parse. runCatching turns any exception, such as a timeout, into null.
 */
package dev.localtype.keyboard

import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets

object UpdateChecker {
  private const val MAX_BYTES = 16 * 1024

  private const val TIMEOUT_MS = 10000

  const val USER_AGENT = "LocalType"

  /** A system property holding another address for latest.json, such as a stand-in server's. */
  const val URL_PROPERTY = "localtype.updates.url"

  fun latest(): ReleaseInfo? = fetchLatest()

  private fun fetchLatest(): ReleaseInfo? =
      runCatching {
        open(URL(System.getProperty(URL_PROPERTY) ?: "https://updates.example/downloads/apps/localtype/latest.json")).run {
          try {
            // Redirects are not followed, so a redirect status also yields null without reading
            // the body.
            if (responseCode != HttpURLConnection.HTTP_OK) null else readResponse(inputStream)
          } finally {
            // The finally block disconnects on the null path, the parsed path and when reading
            // throws.
            disconnect()
          }
        }
      }
          .getOrNull()

  internal fun open(url: URL) =
      (url.openConnection() as HttpURLConnection).apply {
        connectTimeout = TIMEOUT_MS
        readTimeout = TIMEOUT_MS
        instanceFollowRedirects = false
        useCaches = false
        setRequestProperty("User-Agent", USER_AGENT)
      }

  internal fun readResponse(input: InputStream): ReleaseInfo? =
      input
          .use { stream ->
            // One byte past the limit tells an oversized body from one that fits exactly.
            val buffer = ByteArray(MAX_BYTES + 1)
            var size = 0
            while (size < buffer.size) {
              val count = stream.read(buffer, size, buffer.size - size)
              if (count < 0) break
              // A zero-length read is settled with a single-byte read, so the loop cannot spin
              // without progress.
              if (count == 0) {
                val value = stream.read()
                if (value < 0) break
                buffer[size++] = value.toByte()
              } else {
                size += count
              }
            }
            // Example: a 16384-byte body passes, while a body of 16385 bytes or more fills every
            // slot and is rejected.
            if (size > MAX_BYTES) return@use null
            // REPORT makes bad bytes throw instead of being replaced, so a corrupt body gives
            // null.
            try {
              StandardCharsets.UTF_8
                  .newDecoder()
                  .onMalformedInput(CodingErrorAction.REPORT)
                  .onUnmappableCharacter(CodingErrorAction.REPORT)
                  .decode(ByteBuffer.wrap(buffer, 0, size))
                  .toString()
            } catch (e: CharacterCodingException) {
              null
            }
          }
          ?.let(ReleaseInfo::parse)
}
