/*
 * Pins down three helpers through exact expected values. WsgiServer picks a server from a
 * dependency predicate, and each server turns a WsgiTarget into interpreter arguments.
 * Requirements parses requirement text and the include lines of a requirements file. PathExclusion
 * decides which relative paths count as excluded.
 */
package toolchain

import com.altatix.projectmodel.python.Requirements
import com.altatix.projectmodel.python.Requirements.Requirement
import com.altatix.projectmodel.python.web.WsgiTarget
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertSame
import kotlin.test.assertTrue

class PythonFilesTest {
    @Test
    fun `chooses the WSGI server a project depends on and builds its argv`() {
        // A predicate that accepts only "waitress" gives WaitressServer, and one that accepts
        // nothing still gives FallbackServer rather than null.
        assertSame(WaitressServer, WsgiServer.select { it == "waitress" })
        assertSame(FallbackServer, WsgiServer.select { false })
        // When every server matches, matching lists FallbackServer ahead of WaitressServer.
        assertEquals(listOf(FallbackServer, WaitressServer), WsgiServer.matching { true })
        val listen = "--listen=" + WaitressServer.url.removePrefix("http://")
        assertEquals(listOf("-m", "waitress", listen, "site.wsgi:application"), WaitressServer.buildCommand(WsgiTarget("site.wsgi", "application", false)))
        // The third WsgiTarget argument marks the callable as a factory: waitress gets a separate
        // `--call` flag, while gunicorn below has the call written into the target as
        // `create_app()`.
        assertEquals(listOf("-m", "waitress", listen, "--call", "app:create_app"), WaitressServer.buildCommand(WsgiTarget("app", "create_app", true)))
        val bind = "--bind=" + FallbackServer.url.removePrefix("http://")
        assertEquals(listOf("-m", "gunicorn", bind, "app:create_app()"), FallbackServer.buildCommand(WsgiTarget("app", "create_app", true)))
    }

    @Test
    fun `parses requirement lines with extras, ranges and markers`() {
        // Requirement fields run name, extras, raw spec text, parsed (operator, version) pairs,
        // marker, then the line number counted from 1.
        assertEquals(
            listOf(Requirement("requests", setOf("security"), ">= 2.8.1, <3", listOf(">=" to "2.8.1", "<" to "3"), "python_version < \"3.8\"", 1)),
            Requirements.parseRequirements("requests[security] >= 2.8.1, <3 ; python_version < \"3.8\"\n"),
        )
        assertEquals(
            listOf(
                Requirement("flask", emptySet(), "==2.0", listOf("==" to "2.0"), null, 2),
                Requirement("foo", setOf("a", "b"), ">=1.0,<2", listOf(">=" to "1.0", "<" to "2"), null, 3),
            ),
            Requirements.parseRequirements("# c\nflask==2.0  # pinned\nfoo[a,b] (>=1.0,<2)\n"),
        )
        // A bare name has a null raw spec and an empty pair list, not an empty string.
        assertEquals(Requirement("flask", emptySet(), null, emptyList(), null, 1), Requirements.parseRequirement("flask"))
        // Only local `-r` and `--requirement=` paths are kept. The URL include, the `-c`
        // constraint file and the plain requirement are all left out.
        assertEquals(
            listOf("base.txt", "dev.txt"),
            Requirements.parseIncludePaths("-r base.txt\n--requirement=dev.txt\n-r https://x/r.txt\n-c c.txt\nflask\n"),
        )
    }

    @Test
    fun `excludes paths under build and vendor directories`() {
        assertTrue(PathExclusion.hasExcludedSegment("src/build/x.kt"))
        // A matching name that is the last segment, a possible file name, does not count. The
        // match is case-sensitive, and a first segment counts too.
        assertFalse(PathExclusion.hasExcludedSegment("src/build"))
        assertFalse(PathExclusion.hasExcludedSegment("a/Build/x"))
        assertTrue(PathExclusion.hasExcludedSegment("node_modules/x"))
    }
}
