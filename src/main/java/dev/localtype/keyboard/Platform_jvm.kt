package dev.localtype.keyboard

import java.io.IOException
import java.io.InputStream
import java.nio.charset.CharacterCodingException
import java.security.MessageDigest
import java.util.Collections
import java.util.Locale
import java.util.zip.CRC32

fun sha256(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(data)

fun crc32(data: ByteArray, offset: Int, length: Int): Long =
    CRC32().apply { update(data, offset, length) }.value

/** Unicode general category of a code point, numbered as by Character.getType. */
fun codePointType(codePoint: Int): Int = Character.getType(codePoint)

/** A read-only view of [items]. */
fun <T> frozenList(items: List<T>): List<T> = Collections.unmodifiableList(items)
/** A read-only view of this map. */
fun <K, V> Map<K, V>.frozenMap(): Map<K, V> = Collections.unmodifiableMap(this)

/** Deserialize a [CorpusPrior] from all bytes of a stream. */
@Throws(IOException::class)
fun CorpusPrior.Companion.read(input: InputStream): CorpusPrior = read(input.readBytes())

/** Load a [CifgModel] from all bytes of a stream. */
@Throws(CharacterCodingException::class)
fun CifgModel.Companion.load(input: InputStream): CifgModel = load(input.readBytes())

/** Speech tag of this profile for the device's [phoneLocales], given as language tags. */
fun LanguageProfile.speechTag(phoneLocales: List<Locale>): String = speechTag(phoneLocales.map { it.toLanguageTag() })
