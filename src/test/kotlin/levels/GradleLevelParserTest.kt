/*
 * Checks that GradleLevelParser finds the literals that set a language level in Kotlin and Groovy
 * build scripts. Each is returned as a LevelSite of start, end, value, 1-based line and an
 * optional prefix that the span covers but the value leaves out.
 */
package toolchain

import com.altatix.projectmodel.level.GradleLevelForm
import com.altatix.projectmodel.level.LevelSite
import kotlin.test.Test
import kotlin.test.assertEquals

class GradleLevelParserTest {
    @Test
    fun `finds the level literals of a Kotlin script`() {
        val form = GradleLevelForm(setOf("sourceCompatibility"), passes = setOf("JavaVersion"))
        // JavaVersion.VERSION_17 sits at 31..53 and the site starts at 43, so it spans VERSION_17
        // and reports 17 with prefix VERSION_.
        assertEquals(listOf(LevelSite(43, 53, "17", 2, "VERSION_")),
            GradleLevelParser("build.gradle.kts", "java {\n  sourceCompatibility = JavaVersion.VERSION_17\n}\n").findSites(form))
        val script = "kotlin {\n  jvmToolchain(17)\n  compilerOptions { jvmTarget.set(JvmTarget.JVM_21) }\n}\nx.jvmTarget = \"11\"\n"
        assertEquals(listOf(LevelSite(24, 26, "17", 2)), GradleLevelParser("b.gradle.kts", script).findSites(GradleLevelForm(setOf("jvmToolchain"))))
        assertEquals(listOf(LevelSite(72, 78, "21", 3, "JVM_"), LevelSite(99, 101, "11", 5)),
            GradleLevelParser("b.gradle.kts", script).findSites(GradleLevelForm(setOf("jvmTarget"), passes = setOf("set", "JvmTarget"))))
        assertEquals(listOf(LevelSite(99, 101, "11", 5)),
            GradleLevelParser("b.gradle.kts", script).findSites(GradleLevelForm(setOf("jvmTarget"), after = "x")))
    }

    @Test
    fun `finds the level literals of a Groovy script`() {
        assertEquals(listOf(LevelSite(32, 34, "11", 2)),
            GradleLevelParser("build.gradle", "java {\n  targetCompatibility = '11'\n}\n").findSites(GradleLevelForm(setOf("targetCompatibility"))))
    }
}
