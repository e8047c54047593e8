package com.altatix.projectmodel.version

/** A dotted numeric version such as 17.0.2. */
data class Version(val parts: List<Int>) : Comparable<Version> {
    /** The first part, 0 when there is none. */
    val major: Int get() = parts.firstOrNull() ?: 0

    override fun compareTo(other: Version): Int {
        for (i in 0 until maxOf(parts.size, other.parts.size)) {
            val c = parts.getOrElse(i) { 0 }.compareTo(other.parts.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        return 0
    }

    override fun toString(): String = parts.joinToString(".")

    companion object {
        private val LEADING = Regex("""^\d+(\.\d+)*""")

        /** The leading numeric parts of [text] ("17.0.2-tem" gives 17.0.2), or null when it starts with none. */
        fun parseOrNull(text: String): Version? =
            LEADING.find(text.trim())?.value?.split('.')?.mapNotNull { it.toIntOrNull() }?.takeIf { it.isNotEmpty() }?.let(::Version)

        /** As [parseOrNull], with no parts when nothing numeric leads. */
        fun parse(text: String): Version = parseOrNull(text) ?: Version(emptyList())
    }
}
