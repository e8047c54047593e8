/*
 * Checks the pyproject helper: tool tables, file lookup in the project directory and up the tree,
 * tolerant TOML reading, and path resolution.
 */
package toolchain

import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class PyProjectTest {
    @Test
    fun `reads the pyproject, its tool tables and files up the tree`() {
        val project = pyProject(
            mapOf(
                "svc/pyproject.toml" to "[tool]\nblack = 1\n[tool.ruff]\nline-length = 100\n",
                "setup.cfg" to "[metadata]\n",
                "bad.toml" to "a = = 1\n",
            ),
            projectDir = "svc",
        )
        assertEquals("""{"line-length":100}""", project.getToolTable("ruff").toString())
        // black is a plain value under [tool], not a table, so it gives null, like a missing name.
        assertNull(project.getToolTable("black"))
        assertNull(project.getToolTable("x"))
        // findFile finds nothing in svc, while findFirstFile walks up to the root copy. Paths
        // resolve against /w and are normalized.
        assertNull(project.findFile("setup.cfg"))
        assertEquals("setup.cfg", project.findFirstFile("setup.cfg"))
        assertNull(project.readToml("bad.toml"))
        assertEquals(Path.of("/w/b"), project.resolvePath("a/../b"))
        assertEquals(Path.of("/w/svc"), project.resolveProjectDir())
    }
}
