/*
 * Checks the Gradle script readers for both Kotlin DSL and Groovy. GradleDependencyExtractor turns
 * dependency declarations into coordinates, versions, catalog aliases or project paths.
 * GradleNames.analyze, GradleKotlinScriptParser and GradleScriptParser build whole GradleScript
 * models, including plugins, tasks and Android settings. GradleSettings.parse reads the root
 * project name, includes, included builds and plugins.
 */
package toolchain

import com.altatix.projectmodel.gradle.GradleAndroid
import com.altatix.projectmodel.gradle.GradleDependency
import com.altatix.projectmodel.gradle.GradlePlugin
import com.altatix.projectmodel.gradle.GradleProjectDep
import com.altatix.projectmodel.gradle.GradleScript
import com.altatix.projectmodel.gradle.GradleSettings
import com.altatix.projectmodel.gradle.RegisteredTask
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class GradleScriptTest {
    /**
     * gd fills the common GradleDependency fields and leaves the rest at their defaults. The
     * rawArgument-only entry below is therefore built directly.
     */
    private fun gd(configuration: String, line: Int, coordinate: String? = null, version: String? = null, catalog: String? = null, project: String? = null) =
        GradleDependency(configuration, line, coordinate, version, catalog, project)

    @Test
    fun `dependencies of kotlin and groovy scripts`() {
        val kts = "dependencies {\n  implementation(\"com.squareup.okhttp3:okhttp:4.12.0\")\n  testImplementation(libs.junit)\n" +
            "  api(platform(project(\":bom\")))\n  implementation(\"g:a:\$v\")\n  implementation(files(\"x.jar\"))\n" +
            "  testImplementation(kotlin(\"test\"))\n  implementation(\"a:b:1\") { exclude(group = \"x\") }\n}\n"
        assertEquals(
            listOf(
                gd("implementation", 2, "com.squareup.okhttp3:okhttp", "4.12.0"), gd("testImplementation", 3, catalog = "libs.junit"),
                gd("api", 4, project = ":bom"), gd("implementation", 5, "g:a"), gd("testImplementation", 7, "org.jetbrains.kotlin:kotlin-test"),
                gd("implementation", 8, "a:b", "1"),
            ),
            GradleDependencyExtractor.extractDependencies("b.gradle.kts", kts),
        )
        val groovy = "dependencies {\n  implementation 'org.slf4j:slf4j-api:2.0.9'\n  implementation project(':core')\n" +
            "  implementation group: 'g', name: 'n', version: '1'\n  runtimeOnly libs.pg\n" +
            "  // a comment\n  api(platform(\"g:bom:\${v}\")) ; compileOnly files('x.jar')\n  testImplementation enforcedPlatform('g:b:2')\n" +
            "  implementation group: 'g', name: artifactName, version: '1'\n}\n"
        assertEquals(
            listOf(
                gd("implementation", 2, "org.slf4j:slf4j-api", "2.0.9"), gd("implementation", 3, project = ":core"),
                gd("implementation", 4, "g:n", "1"), gd("runtimeOnly", 5, catalog = "libs.pg"), gd("api", 7, "g:bom"),
                gd("testImplementation", 8, "g:b", "2"),
                GradleDependency("implementation", 9, rawArgument = "implementation group: 'g', name: artifactName, version: '1'"),
            ),
            GradleDependencyExtractor.extractDependencies("build.gradle", groovy),
        )
    }

    @Test
    fun `kotlin script model`() {
        val text = "plugins {\n    kotlin(\"jvm\") version \"2.0.0\"\n    application\n    id(\"x\") version \"1\" apply false\n}\n" +
            "application { mainClass.set(\"app.MainKt\") }\ndependencies {\n    implementation(project(\":core\"))\n" +
            "    testImplementation(kotlin(\"test\"))\n}\ntasks.register(\"hello\") { group = \"demo\"; description = \"Says hi\" }\n" +
            "listOf(\"a\", \"b\").forEach { n -> tasks.register(n) }\n"
        assertEquals(
            GradleScript(
                listOf(GradlePlugin("org.jetbrains.kotlin.jvm", 2), GradlePlugin("application", 3)), emptyList(), emptyList(),
                listOf(GradleProjectDep("implementation", 8, "implementation(project(\":core\"))", ":core", null, false)), 6, null, 6, true,
                listOf(gd("implementation", 8, project = ":core"), gd("testImplementation", 9, "org.jetbrains.kotlin:kotlin-test")),
                emptyList(), listOf(RegisteredTask("hello", "demo", "Says hi", 11), RegisteredTask("a", null, null, 12), RegisteredTask("b", null, null, 12)), null,
            ),
            GradleNames.analyze(SourceParser.parse("kotlin", text), kotlin = true),
        )
        // Flavors come from create calls, and the debug suffix comes from getByName("debug"). The
        // 7 in the expected value is the line of the productFlavors block.
        val android = "android {\n    namespace = \"a.b\"\n    defaultConfig { applicationId = \"a.b\" }\n    buildTypes {\n" +
            "        getByName(\"debug\") { applicationIdSuffix = \".debug\" }\n    }\n    productFlavors {\n" +
            "        create(\"free\") { }\n        create(\"paid\") { }\n    }\n}\n"
        assertEquals(
            GradleAndroid("a.b", "a.b", ".debug", 7, listOf("free", "paid")),
            GradleKotlinScriptParser(SourceParser.parse("kotlin", android)).buildScript().android,
        )
    }

    @Test
    fun `groovy script model`() {
        // Lines: the java plugin is 2, mainClass is 6, the dependencies are 9 and 10, the hello
        // task is 12 and the other task is 15. Inside subprojects, apply plugin is 17, the
        // dependency is 18 and task inner is 19.
        val text = "plugins {\n    id 'java'\n    id 'x' version '1' apply false\n}\napplication {\n    mainClass = 'a.Main'\n}\n" +
            "dependencies {\n    implementation project(':core')\n    testImplementation 'junit:junit:4.13.2'\n}\n" +
            "tasks.register('hello') {\n    group = 'demo'\n}\ntask other { description = 'Other' }\n" +
            "subprojects {\n    apply plugin: 'java'\n    dependencies { implementation 'g:s:1' }\n    task inner {}\n}\n"
        // Plugins and dependencies inside subprojects go to their own lists (java at 17, g:s at
        // 18). Task inner, declared inside subprojects, does not appear in the task list.
        assertEquals(
            GradleScript(
                listOf(GradlePlugin("java", 2)), listOf(GradlePlugin("java", 17)), emptyList(),
                listOf(GradleProjectDep("implementation", 9, "implementation project(':core')", ":core", null, false)), 6, null, 5, false,
                listOf(gd("implementation", 9, project = ":core"), gd("testImplementation", 10, "junit:junit", "4.13.2")),
                listOf(gd("implementation", 18, "g:s", "1")),
                listOf(RegisteredTask("hello", "demo", null, 12), RegisteredTask("other", null, "Other", 15)), null,
            ),
            GradleScriptParser(SourceParser.parse("groovy", text)).parse(),
        )
        val testBlock = "dependencies {\n  implementation project(':core')\n  testImplementation(project(':t')) { transitive = false }\n}\n"
        // Only the plain implementation project dependency is collected. The testImplementation
        // one followed by a closure adds no entry, so the list holds a single false.
        assertEquals(listOf(false), GradleScriptParser(SourceParser.parse("groovy", testBlock)).parse().projectDeps.map { it.isTest })
        val android = "android {\n    namespace 'a.b'\n    defaultConfig {\n        applicationId 'a.b'\n    }\n" +
            "    buildTypes {\n        debug { applicationIdSuffix '.debug' }\n    }\n" +
            "    productFlavors {\n        free {}\n        create('paid') {}\n    }\n}\n"
        // A flavor declared as a bare block (free {}) counts like create('paid'). Here 9 is again
        // the productFlavors line.
        assertEquals(
            GradleAndroid("a.b", "a.b", ".debug", 9, listOf("free", "paid")),
            GradleScriptParser(SourceParser.parse("groovy", android)).parse().android,
        )
    }

    @Test
    fun `settings files`() {
        // Leading colons are stripped from include paths, and includeBuild targets are kept in
        // their own list.
        val kts = GradleSettings.parse("settings.gradle.kts", "rootProject.name = \"demo\"\ninclude(\":app\", \":lib:core\")\nincludeBuild(\"build-logic\")\n")
        val expected = GradleSettings("demo", listOf("app", "lib:core"), false, listOf("build-logic"), emptyList(), true)
        assertEquals(expected, kts)
        // includes("lib") holds because "lib" is a parent of the included "lib:core".
        assertTrue(kts.includes("lib"))
        assertFalse(kts.includes("other"))
        assertEquals(expected, GradleSettings.parse("settings.gradle", "rootProject.name = 'demo'\ninclude ':app', ':lib:core'\nincludeBuild 'build-logic'\n"))
        // A plugin declared in settings keeps only its id and line, and an include call spread
        // over two lines yields both names.
        assertEquals(
            GradleSettings("demo", listOf("a", "b"), false, emptyList(), listOf(GradlePlugin("x.y", 1)), true),
            GradleSettings.parse("settings.gradle", "plugins { id 'x.y' version '1' }\n// x\nrootProject.name = \"demo\"\ninclude('a',\n        'b')\n"),
        )
        // include(mods.first()) has no literal argument, so it adds nothing to includes but sets
        // includesByCode.
        val byCode = GradleSettings.parse("settings.gradle.kts", "plugins { id(\"x.y\") version \"1\" }\ninclude(mods.first())\ninclude(\"b\")\n")
        assertEquals(listOf("b"), byCode.includes)
        assertTrue(byCode.includesByCode)
        assertEquals(listOf(GradlePlugin("x.y", 1)), byCode.plugins)
    }
}
