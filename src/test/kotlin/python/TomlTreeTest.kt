/*
 * Exercises TomlTree's line lookups, entry listing, array splitting and unquoting, and the
 * list-of-lines TomlLookup helper. Lines are numbered from 1 throughout.
 */
package toolchain

import com.altatix.projectmodel.TomlTree
import com.altatix.projectmodel.TomlTree.Entry
import kotlin.test.Test
import kotlin.test.assertEquals

class TomlTreeTest {
    @Test
    fun `finds tables, keys and their lines`() {
        val tree = TomlTree.parse("[tool.poetry.dependencies]\npython = \"^3.10\"\n[tool.poetry.group.dev.dependencies]\npytest = \"*\"\n")!!
        // A table header is found by its parent path plus its last segment.
        assertEquals(1, tree.findLine(listOf("tool", "poetry"), "dependencies"))
        assertEquals(2, tree.findKeyLine("dependencies", "python"))
        assertEquals(1, tree.findTable(listOf("tool", "poetry", "dependencies"))?.line)
        assertEquals(
            listOf(Entry(listOf("tool", "poetry", "dependencies"), listOf("python"), 2, "\"^3.10\"")),
            tree.entriesIn(listOf("tool", "poetry", "dependencies")),
        )
        // The leading BOM is skipped. Each array element becomes its own Entry with the same key
        // and line, both quote styles are stripped, and the trailing comment is dropped.
        assertEquals(
            listOf(Entry(listOf("x"), listOf("deps"), 2, "a"), Entry(listOf("x"), listOf("deps"), 2, "b")),
            TomlTree.Parser.parse("\uFEFF[x]\ndeps = [\"a\", 'b'] # pinned\n")!!.elements,
        )
        // In a multi-line literal string, the newline right after the opening quotes is not part
        // of the value.
        assertEquals("x", TomlTree.unquote("'''\nx'''"))
    }

    @Test
    fun `gives the line of a key through TomlLookup`() {
        val lines = listOf("[project]", "name = \"d\"", "requires-python = \">=3.9\"")
        assertEquals(3, TomlLookup.lookupLine(lines, listOf("project"), "requires-python"))
        assertEquals(1, TomlLookup.lookupLine(lines, emptyList(), "project"))
    }
}
