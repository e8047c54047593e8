package toolchain

/** An INI file (pytest.ini, tox.ini, setup.cfg): its sections with their options. */
class IniDocument private constructor(private val sections: Map<String, Map<String, String>>) {
    /** Each section as written, with its keys lowercased. */
    fun sections(): Map<String, Map<String, String>> = sections

    companion object {
        /**
         * Reads `[section]` headers and `key = value` or `key: value` options; indented lines continue
         * the value above, joined by newlines. Blank and `#`/`;` comment lines are skipped. Null for an
         * option before any section or a line that is none of these.
         */
        fun parse(text: String): IniDocument? {
            val sections = LinkedHashMap<String, LinkedHashMap<String, String>>()
            var section: LinkedHashMap<String, String>? = null
            var key: String? = null
            for (line in text.lines()) {
                val trimmed = line.trim()
                if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith(";")) continue
                if (line[0].isWhitespace() && section != null && key != null) {
                    section[key] = (section.getValue(key) + "\n" + trimmed).trim()
                    continue
                }
                if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
                    section = sections.getOrPut(trimmed.substring(1, trimmed.length - 1).trim()) { LinkedHashMap() }
                    key = null
                    continue
                }
                val split = trimmed.indexOfFirst { it == '=' || it == ':' }
                if (section == null || split <= 0) return null
                key = trimmed.substring(0, split).trim().lowercase()
                section[key] = trimmed.substring(split + 1).trim()
            }
            return IniDocument(sections)
        }
    }
}
