package dev.localtype.keyboard

/** The domain file's wire format on its own, so the parse rules can be tested without a device. */
object DomainCodec {
    private val HOST = Regex("[a-z0-9-]+(?:\\.[a-z0-9-]+)+")

    const val HEADER = "localtype-domains 1"

    fun encode(entries: List<RememberedDomains.Entry>): String {
        val sb = StringBuilder(HEADER).append('\n')
        for (e in entries) sb.append(e.host).append('\t').append(e.count).append('\t').append(e.day).append('\n')
        return sb.toString()
    }

    /** Keeps a line whose host, count and day all parsed and whose host matches the host pattern, and drops the
     *  rest. A file without the header yields nothing. */
    fun decode(file: String): List<RememberedDomains.Entry> {
        val lines = file.split('\n').map { it.removeSuffix("\r") }
        if (lines.first() != HEADER) return emptyList()
        return lines.drop(1).mapNotNull { line ->
            val f = line.split('\t')
            if (f.size == 3) {
                val count = f[1].toIntOrNull()
                val day = f[2].toLongOrNull()
                if (count != null && day != null && HOST.matches(f[0])) {
                    RememberedDomains.Entry(f[0], count, day)
                } else {
                    null
                }
            } else {
                null
            }
        }
    }

    /** True when [host] is at most 253 characters and matches the host pattern. */
    fun validHost(host: String): Boolean = host.length <= 253 && HOST.matches(host)
}
