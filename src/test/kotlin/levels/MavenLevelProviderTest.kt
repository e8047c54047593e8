/*
 * Exercises MavenLevelProvider on small pom texts. collectLevels reports each Java or Kotlin level
 * with the line that sets it, and writeLevel returns the pom text rewritten for a chosen level.
 * The levels helper stores the pom as pom.xml, which is also the manifest. A null pom leaves the
 * file map empty.
 */
package toolchain

import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class MavenLevelProviderTest {
    private val provider = MavenLevelProvider()

    private fun levels(pom: String?) = runBlocking {
        provider.collectLevels(LevelsBuildContext(listOfNotNull(pom?.let { "pom.xml" to it }).toMap(), manifest = "pom.xml"))
    }

    @Test
    fun `reads and rewrites the Java level a property sets`() {
        val pom = "<project>\n  <modelVersion>4.0.0</modelVersion>\n  <properties>\n" +
            "    <maven.compiler.source>1.8</maven.compiler.source>\n  </properties>\n</project>\n"
        val java = levels(pom).single()
        assertEquals(listOf("java", "Java", "8", "Java 8", "pom.xml", 4, "pom.xml", null),
            listOf(java.key, java.label, java.spec, java.display, java.source, java.line, java.target, java.hint))
        assertEquals(pom.replace(">1.8<", ">17<"), provider.writeLevel(java, "17", pom))
        // Choosing 8 when 1.8 is already set returns the text unchanged.
        assertEquals(pom, provider.writeLevel(java, "8", pom))
    }

    @Test
    fun `adds maven compiler release when nothing sets the Java level`() {
        val pom = "<project>\n  <modelVersion>4.0.0</modelVersion>\n</project>\n"
        val java = levels(pom).single()
        assertEquals(listOf(null, "default", null, null), listOf(java.spec, java.display, java.source, java.line))
        assertEquals("Set nowhere: the compiler plugin's default applies. Choosing adds maven.compiler.release", java.hint)
        assertEquals(
            "<project>\n  <modelVersion>4.0.0</modelVersion>\n  <properties>\n" +
                "    <maven.compiler.release>21</maven.compiler.release>\n  </properties>\n</project>\n",
            provider.writeLevel(java, "21", pom),
        )
        // When a properties block already exists, the new release entry goes after its last child.
        val withProperties = "<project>\n  <properties>\n    <x>1</x>\n  </properties>\n</project>\n"
        assertEquals(
            "<project>\n  <properties>\n    <x>1</x>\n    <maven.compiler.release>21</maven.compiler.release>\n  </properties>\n</project>\n",
            provider.writeLevel(java, "21", withProperties),
        )
        val error = assertFailsWith<LevelException> { provider.writeLevel(java, "21", null) }
        assertEquals("pom.xml is not there to write the Java into.", error.message)
    }

    @Test
    fun `resolves a plugin configuration through its property and reads the Kotlin target`() {
        // ${'$'} puts a literal dollar sign into the raw string, so the pom holds ${jdk}.
        val pom = """
            <project>
              <properties>
                <jdk>11</jdk>
              </properties>
              <build>
                <plugins>
                  <plugin>
                    <artifactId>maven-compiler-plugin</artifactId>
                    <configuration><release>${'$'}{jdk}</release></configuration>
                  </plugin>
                  <plugin>
                    <artifactId>kotlin-maven-plugin</artifactId>
                    <configuration><jvmTarget>17</jvmTarget></configuration>
                  </plugin>
                </plugins>
              </build>
            </project>
        """.trimIndent() + "\n"
        val (java, kotlin) = levels(pom)
        assertEquals(listOf("java", "11", 3), listOf(java.key, java.spec, java.line))
        assertEquals(listOf("kotlin-jvm-target", "Kotlin JVM target", "17", "JVM 17", 13),
            listOf(kotlin.key, kotlin.label, kotlin.spec, kotlin.display, kotlin.line))
        assertEquals(pom.replace("<jdk>11<", "<jdk>21<"), provider.writeLevel(java, "21", pom))
        // Changing the key to kotlin-api makes writeLevel throw LevelException for this pom.
        assertFailsWith<LevelException> { provider.writeLevel(kotlin.copy(key = "kotlin-api"), "2.0", pom) }
    }
}
