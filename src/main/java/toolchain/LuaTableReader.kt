/*
 * Reads values out of a parsed Lua table constructor. Fields are collected from table_constructor
 * nodes and keyed by identifier or string name. Only string values are returned, so any other
 * value is dropped.
 */
package toolchain

class LuaTableReader(private val source: ParsedSource) {

    fun stringValue(node: SyntaxNode?): String? {
        if (node == null || node.kind() != "string") return null
        // A string node without a content child yields "" rather than null.
        return node.childByField("content")?.let { source.text(it) } ?: ""
    }

    fun findFieldValue(node: SyntaxNode?, key: String): SyntaxNode? =
        tableFields(node)
            .firstOrNull { fieldKey(it) == key }
            ?.childByField("value")

    /**
     * For unnamed fields such as {"a", "b"}, returns each string with its start line and skips
     * entries that are not strings.
     */
    fun positionalEntries(node: SyntaxNode?): List<Pair<String, Int>> =
        tableFields(node).filter { it.childByField("name") == null }
            .mapNotNull { field ->
                val value = field.childByField("value") ?: return@mapNotNull null
                val text = stringValue(value) ?: return@mapNotNull null
                text to value.startLine()
            }

    fun toMap(node: SyntaxNode?): Map<String, String> =
        tableFields(node).mapNotNull { field ->
            val key = fieldKey(field) ?: return@mapNotNull null
            val value = stringValue(field.childByField("value")) ?: return@mapNotNull null
            key to value
        }.toMap()

    private fun tableFields(node: SyntaxNode?): List<SyntaxNode> {
        if (node == null || node.kind() != "table_constructor") return emptyList()
        return node.childNodes().filter { it.kind() == "field" }
    }

    private fun fieldKey(node: SyntaxNode): String? {
        val key = node.childByField("name") ?: return null
        // Covers both name = v and ["name"] = v keys.
        return if (key.kind() == "identifier") source.text(key) else stringValue(key)
    }
}
