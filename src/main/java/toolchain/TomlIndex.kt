/*
 * Builds a lookup index over TOML source: the constructor parses the text once, then walks
 * top-level nodes, recording each table header path and every key/value pair with the table path
 * it sits under. Queries match paths against those lists to locate string values by byte range,
 * test boolean flags, or pick a byte offset for inserting a new key. If parsing throws, the tree
 * is null and every query returns null, false or empty bytes.
 */
package toolchain

import com.altatix.projectmodel.level.LevelSite

class TomlIndex(
  source: String,
) {
  private val document: SyntaxTree? = runCatching {
    SourceParser.parse("toml", source)
  }.getOrNull()

  private val tables = mutableListOf<TableEntry>()

  private val assignments = mutableListOf<Assignment>()

  init {
    val tree = document
    if (tree != null) {
      for (node in tree.rootNode().children()) {
        when (node.type()) {
          "table", "table_array_element" -> {
            // Tables whose children include no key node are skipped, so they are neither indexed
            // nor searched.
            val headerNode = node.children().firstOrNull { it.type() in keyTypes } ?: continue
            val tablePath = keyParts(tree, headerNode)
            tables += TableEntry(tablePath, node)
            // Only pairs that are direct children of the table node get this table's path.
            for (pair in node.children()) {
              if (pair.type() == "pair") {
                val assignment = createAssignment(tree, pair, tablePath)
                if (assignment != null) assignments += assignment
              }
            }
          }
          "pair" -> {
            val assignment = createAssignment(tree, node, emptyList())
            if (assignment != null) assignments += assignment
          }
        }
      }
    }
  }

  fun toBytes(): ByteArray = document?.bytes() ?: ByteArray(0)

  fun hasTable(tablePath: List<String>): Boolean {
    return tables.any { it.tablePath == tablePath }
  }

  fun findStringSite(tablePath: List<String>, keyPath: List<String>): LevelSite? {
    val tree = document ?: return null
    // Comparing joined paths lets a dotted key match a nested table, e.g. table ["a"] with key
    // ["b","c"] matches a request for table ["a","b"] and key ["c"].
    val assignment = assignments.firstOrNull {
      it.tablePath + it.keyPath == tablePath + keyPath
    } ?: return null

    if (assignment.valueNode.type() != "string") return null
    val s = tree.text(assignment.valueNode)
    // Multi-line strings are rejected, so the one-character quote trimmed at each end is always
    // the whole delimiter.
    if (s.startsWith("\"\"\"") || s.startsWith("'''")) return null
    if (s.length < 2) return null

    // The byte range excludes the quotes, and the value is the raw text between them with escapes
    // left undecoded.
    val valueStart = assignment.valueNode.startByte() + 1
    val valueEnd = assignment.valueNode.endByte() - 1
    val value = s.substring(1, s.length - 1)
    return LevelSite(valueStart, valueEnd, value, assignment.valueNode.line())
  }

  fun isBooleanTrue(tablePath: List<String>, keyPath: List<String>): Boolean {
    val tree = document ?: return false

    val flat = assignments.any {
      it.tablePath + it.keyPath == tablePath + keyPath &&
        it.valueNode.type() == "boolean" &&
        tree.text(it.valueNode) == "true"
    }
    if (flat) return true

    // The last key may live inside an inline table assigned to the parent key.
    val inline = assignments.firstOrNull {
      // For keyPath ["x","y"], this finds an assignment of x = { ... } and then looks for y inside
      // it, one level deep only.
      it.tablePath + it.keyPath == tablePath + keyPath.dropLast(1) &&
        it.valueNode.type() == "inline_table"
    } ?: return false

    return inline.valueNode.children().filter { it.type() == "pair" }.any { pair ->
      val key = pair.children().firstOrNull { it.type() in keyTypes }?.let { keyParts(tree, it) }
      key == listOf(keyPath.last()) &&
        pair.children().lastOrNull()?.let { tree.text(it) } == "true"
    }
  }

  fun findOffset(tablePath: List<String>, keyPath: List<String>): Int? {
    val table = tables.firstOrNull { it.tablePath == tablePath } ?: return null
    val existing = assignments.filter { it.tablePath == tablePath }
    // The new key goes after the first listed key that already exists in the table; if none
    // exists, it goes after the table's last assignment.
    val afterNode = keyPath.firstNotNullOfOrNull { key ->
      existing.firstOrNull { it.keyPath == listOf(key) }
    } ?: existing.lastOrNull()

    // Without any assignment in the table, insert after the table header.
    val offset = if (afterNode != null) {
      afterNode.pairNode.endByte()
    } else {
      // Any indexed table has a key header, because tables without one were skipped during
      // indexing.
      table.tableNode.children().first { it.type() in keyTypes }.endByte()
    }
    return IndentationHelper.insertionOffset(toBytes(), offset)
  }

  private fun createAssignment(tree: SyntaxTree, pair: SyntaxNode, tablePath: List<String>): Assignment? {
    val key = pair.children().firstOrNull { it.type() in keyTypes } ?: return null
    // The value is the last child that is neither a key nor marked extra.
    val value = pair.children().lastOrNull { it.type() !in keyTypes && !it.isExtra() } ?: return null
    return Assignment(tablePath, keyParts(tree, key), pair, value)
  }

  // Splits dotted keys into their parts and strips quotes from quoted keys.
  private fun keyParts(tree: SyntaxTree, node: SyntaxNode): List<String> {
    return if (node.type() == "dotted_key") {
      node.children().flatMap { keyParts(tree, it) }
    } else {
      // One layer of double quotes is removed, then one layer of single quotes; escape sequences
      // inside are kept as written.
      listOf(tree.text(node).removeSurrounding("\"").removeSurrounding("'"))
    }
  }

  private class Assignment(val tablePath: List<String>, val keyPath: List<String>, val pairNode: SyntaxNode, val valueNode: SyntaxNode)

  private class TableEntry(val tablePath: List<String>, val tableNode: SyntaxNode)

  private companion object {
    val keyTypes = setOf("bare_key", "quoted_key", "dotted_key")
  }
}
