package toolchain

import java.io.StringReader
import java.util.Properties

/** Reads `key=value` files the way java.util.Properties does. */
object PropertyParser {
    /** The value of [key], the last entry winning; null when unset. */
    fun findValue(text: String, key: String): String? =
        runCatching { Properties().apply { load(StringReader(text)) }.getProperty(key) }.getOrNull()

    /** The 1-based line on which the last entry of [key] starts. */
    fun lineOf(text: String, key: String): Int? {
        var found: Int? = null
        var continued = false
        text.lines().forEachIndexed { index, raw ->
            val line = raw.trimStart()
            val entryStart = !continued && line.isNotEmpty() && line[0] != '#' && line[0] != '!'
            continued = (continued || entryStart) && line.takeLastWhile { it == '\\' }.length % 2 == 1
            if (!entryStart) return@forEachIndexed
            val entry = runCatching { Properties().apply { load(StringReader(if (continued) line.dropLast(1) else line)) } }.getOrNull()
            if (entry?.containsKey(key) == true) found = index + 1
        }
        return found
    }
}
