package com.altatix.projectmodel.level

/** Where a level value is written: bytes [start, end) hold [value]; [prefix] is written back before a new value. */
data class LevelSite(val start: Int, val end: Int, val value: String, val line: Int, val prefix: String = "") {
    fun splice(text: String): Splice = Splice(start, end, prefix + text)
}

/** Replaces the UTF-8 bytes [start, end) with [text]. */
data class Splice(val start: Int, val end: Int, val text: String) {
    companion object {
        /** Applies the splices to the UTF-8 bytes of [text], the highest start first. */
        fun applyAll(text: String, splices: List<Splice>): String {
            var bytes = text.toByteArray(Charsets.UTF_8)
            for (splice in splices.sortedByDescending { it.start }) {
                bytes = bytes.copyOfRange(0, splice.start) + splice.text.toByteArray(Charsets.UTF_8) +
                    bytes.copyOfRange(splice.end, bytes.size)
            }
            return String(bytes, Charsets.UTF_8)
        }
    }
}

/** A Gradle level setting: the value after one of [names] (preceded by [after] when set), skipping [passes] identifiers. */
data class GradleLevelForm(val names: Set<String>, val after: String? = null, val passes: Set<String> = emptySet())
