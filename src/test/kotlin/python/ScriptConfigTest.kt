/*
 * Checks that ScriptConfig.parse reads the object literal a JS or TS config exports into its
 * string values, nested configs and full key set, and that it returns null for a file it does not
 * treat as a script or text it cannot parse.
 */
package toolchain

import com.altatix.projectmodel.node.ScriptConfig
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class ScriptConfigTest {
    @Test
    fun `reads the object a config file exports`() {
        // Non-string values such as `port: 3000` and the shorthand `plugins` show up only in the
        // key set. A nested object becomes its own ScriptConfig.
        assertEquals(
            ScriptConfig(
                mapOf("base" to "/app/"),
                mapOf("server" to ScriptConfig(mapOf("host" to "localhost"), emptyMap(), setOf("host", "port"))),
                setOf("base", "server", "plugins"),
            ),
            ScriptConfig.parse(
                "vite.config.ts",
                "export default defineConfig({ base: '/app/', server: { host: \"localhost\", port: 3000 }, plugins })",
            ),
        )
        // The exported name is followed back to its const. The `satisfies` clause is ignored,
        // backtick text is kept, and the `\t` escape is decoded to a tab.
        val named = ScriptConfig.parse("a.config.ts", "const config = { root: `src`, a: \"x\\ty\" } satisfies Config\nexport default config\n")
        assertEquals(mapOf("root" to "src", "a" to "x\ty"), named?.strings)
        assertEquals(mapOf("name" to "n"), ScriptConfig.parse("next.config.js", "module.exports = { name: 'n' }")?.strings)
        // A .json name gives null even for a valid object, and an unclosed object gives null
        // rather than a partial result.
        assertNull(ScriptConfig.parse("x.json", "{}"))
        assertNull(ScriptConfig.parse("a.ts", "export default {"))
    }
}
