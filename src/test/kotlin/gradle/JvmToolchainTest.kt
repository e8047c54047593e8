/*
 * Covers the JVM-side detection and build readers. ToolchainDetector picks a JDK version from
 * project files served in memory, and GradleJdkDetector finds org.gradle.java.home in real
 * gradle.properties files. MillBuild.parse and SbtBuild.parse read Scala builds.
 * CachedManifestReader is driven by a recording fake ProcessRunner, and HomebrewCandidates scans a
 * fake Cellar tree. The detector cases also fix which source wins when several are present.
 */
package toolchain

import com.altatix.process.ProcessSpec
import com.altatix.projectmodel.Decided
import com.altatix.projectmodel.Evidence
import com.altatix.projectmodel.machine.Candidate
import com.altatix.projectmodel.scala.MillBuild
import com.altatix.projectmodel.scala.MillModule
import com.altatix.projectmodel.scala.SbtBuild
import com.altatix.projectmodel.scala.SbtProject
import com.altatix.projectmodel.scala.ScalaDependency
import com.altatix.projectmodel.usage.Usage
import com.altatix.projectmodel.version.Version
import java.nio.file.FileSystem
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class JvmToolchainTest {
    @TempDir
    lateinit var tmp: Path

    /**
     * read and exists answer only from the map, keyed by absolute path string, and listScripts
     * returns the same script names whatever directory is asked.
     */
    private class MapFiles(val files: Map<String, String>, val scripts: List<String> = emptyList()) : ContentLoader, PathUtils {
        override fun read(path: String) = files[path]
        override fun exists(path: String) = path in files
        override fun listScripts(path: String) = scripts
    }

    /**
     * Builds the expected decision: a one-part Version, plus Evidence giving the file, the 1-based
     * line and the reason text.
     */
    private fun jdk(version: Int, file: String, line: Int, reason: String) =
        Decided<Toolchain>(VersionToolchain(Version(listOf(version))), Evidence(file, line, reason))

    @Test
    fun `toolchain a project asks for`() {
        val daemon = "/p/gradle/gradle-daemon-jvm.properties"
        assertEquals(jdk(21, daemon, 2, "Gradle's daemon JVM criteria"), ToolchainDetector.detect("/p", MapFiles(mapOf(daemon to "#x\ntoolchainVersion=21\n"))))
        val kts = MapFiles(mapOf("/p/build.gradle.kts" to "plugins { kotlin(\"jvm\") }\nkotlin {\n    jvmToolchain(17)\n}\n"), listOf("build.gradle.kts"))
        assertEquals(jdk(17, "/p/build.gradle.kts", 3, "a toolchain in build.gradle.kts"), ToolchainDetector.detect("/p", kts))
        val groovy = MapFiles(
            mapOf(
                "/p/build.gradle" to "apply plugin: 'java'\n",
                "/p/build-logic/build.gradle" to "java {\n  toolchain {\n    languageVersion = JavaLanguageVersion.of(11)\n  }\n}\n",
                "/p/.sdkmanrc" to "java=21.0.2-tem\n",
            ),
            listOf("build.gradle", "build-logic/build.gradle", "app/sub/build.gradle"),
        )
        assertEquals(jdk(11, "/p/build-logic/build.gradle", 3, "a toolchain in build.gradle"), ToolchainDetector.detect("/p", groovy))
        // With only .sdkmanrc present, java=21.0.2-tem yields major version 21.
        assertEquals(jdk(21, "/p/.sdkmanrc", 1, "SDKMAN's .sdkmanrc"), ToolchainDetector.detect("/p", MapFiles(mapOf("/p/.sdkmanrc" to "java=21.0.2-tem\n"))))
        val catalog = "/p/gradle/libs.versions.toml"
        assertEquals(
            jdk(17, catalog, 3, "the version named jdk in libs.versions.toml"),
            ToolchainDetector.detect("/p", MapFiles(mapOf(catalog to "[versions]\nkotlin = \"2.0.0\"\njdk = \"17\"\n", "/p/.java-version" to "11\n"))),
        )
        // Detection starts in /p/app, finds .java-version in the parent directory, and reads the
        // legacy "1.8" as 8.
        assertEquals(jdk(8, "/p/.java-version", 1, ".java-version"), ToolchainDetector.detect("/p/app", MapFiles(mapOf("/p/.java-version" to "1.8\n"))))
        assertNull(ToolchainDetector.detect("/p", MapFiles(emptyMap())))
    }

    /**
     * A ProjectContext rooted at the temp directory. displayPath relativizes against it, so
     * expected Usage paths read like "app/gradle.properties".
     */
    private inner class Project(override val buildTool: String?, override val subprojectDirs: List<Path>) : ProjectContext {
        override val project = object : ProjectContext.Project { override val dir: Path = tmp }
        override val fileSystem: FileSystem = FileSystems.getDefault()
        override fun readText(file: Path) = readTextOrNull(fileSystem, file)
        override fun displayPath(file: Path) = tmp.relativize(file).toString()
        override fun resolveIn(dir: Path, name: String): Path = dir.resolve(name)
        override fun jdkLocation(path: String): Path = Path.of(path)
    }

    @Test
    fun `jdk gradle runs on`() {
        val app = tmp.resolve("app").createDirectories()
        app.resolve("gradle.properties").writeText("org.gradle.java.home=/opt/j21\n")
        assertEquals(
            listOf(Usage("jdk", 50, "Gradle runs on it (org.gradle.java.home)", Path.of("/opt/j21"), "app/gradle.properties", 1)),
            GradleJdkDetector().findUsages(Project("gradle", listOf(app))),
        )
        tmp.resolve("gradle.properties").writeText("org.gradle.daemon=true\norg.gradle.java.home=/usr/lib/jvm/java-17\n")
        assertEquals(
            listOf(Usage("jdk", 50, "Gradle runs on it (org.gradle.java.home)", Path.of("/usr/lib/jvm/java-17"), "gradle.properties", 2)),
            GradleJdkDetector().findUsages(Project("gradle", listOf(app))),
        )
        // A Maven project gets no Gradle JDK usage even though the properties files exist.
        assertEquals(emptyList(), GradleJdkDetector().findUsages(Project("maven", listOf(app))))
    }

    @Test
    fun `mill build`() {
        // Lines: object core is 1, the upickle dependency is 3, the nested test object is 4 and
        // app is 6. The nested object is named core.test and flagged as tests, and moduleDeps
        // Seq(core) gives ["core"].
        val text = "object core extends ScalaModule {\n  def scalaVersion = \"2.13.12\"\n  def ivyDeps = Agg(ivy\"com.lihaoyi::upickle:3.1.0\")\n" +
            "  object test extends ScalaTests {}\n}\nobject app extends ScalaModule { def moduleDeps = Seq(core) }\n"
        assertEquals(
            MillBuild(
                listOf(
                    MillModule("core", "2.13.12", listOf(ScalaDependency("com.lihaoyi", "upickle", "3.1.0", true, null, 3)), emptyList(), false, 1),
                    MillModule("core.test", null, emptyList(), emptyList(), true, 4),
                    MillModule("app", null, emptyList(), listOf("core"), false, 6),
                ),
            ),
            MillBuild.parse(text),
        )
    }

    @Test
    fun `sbt build`() {
        val text = "ThisBuild / scalaVersion := \"2.13.12\"\nlazy val core = project.settings(libraryDependencies ++= Seq(" +
            "\"org.typelevel\" %% \"cats-core\" % \"2.10.0\", \"org.scalatest\" %% \"scalatest\" % \"3.2.17\" % Test))\n" +
            "lazy val root = (project in file(\".\")).aggregate(core).dependsOn(core)\n"
        val core = SbtProject(
            "core", "core", null, "2.13.12",
            listOf(ScalaDependency("org.typelevel", "cats-core", "2.10.0", true, null, 2), ScalaDependency("org.scalatest", "scalatest", "3.2.17", true, "test", 2)),
            emptyList(), emptyList(), 2,
        )
        val build = SbtBuild.parse(text)
        assertEquals(SbtBuild(listOf(core, SbtProject("root", "", null, "2.13.12", emptyList(), listOf("core"), listOf("core"), 3)), "2.13.12"), build)
        assertEquals(core, build.at("core"))
        // With no lazy val projects, top-level settings form a single root project named "demo",
        // with a null line.
        assertEquals(
            SbtBuild(listOf(SbtProject("root", "", "demo", null, listOf(ScalaDependency("org", "lib", "1.0", true, null, 2)), emptyList(), emptyList(), null)), null),
            SbtBuild.parse("name := \"demo\"\nlibraryDependencies += \"org\" %% \"lib\" % \"1.0\"\n"),
        )
        // A project's own scalaVersion overrides ThisBuild for that project, while the build-level
        // value stays 2.13.12.
        val own = SbtBuild.parse("ThisBuild / scalaVersion := \"2.13.12\"\nlazy val root = (project in file(\".\")).settings(scalaVersion := \"3.3.1\")\n")
        assertEquals(listOf("3.3.1", "2.13.12"), listOf(own.at("")?.scalaVersion, own.scalaVersion))
    }

    @Test
    fun `manifest runs are cached`() = runBlocking {
        val runs = mutableListOf<ProcessSpec>()
        // The fake records every spec it is given, throws for any command containing --fail, and
        // otherwise answers "v1\n".
        val runner = object : ProcessRunner {
            override suspend fun execute(spec: ProcessSpec, timeout: Duration, input: String): ProcessResult {
                runs += spec
                if ("--fail" in spec.command) throw IllegalStateException("boom")
                return ProcessResult("v1\n")
            }
        }
        val manifest = tmp.resolve("manifest").also { it.writeText("#!/bin/sh\n") }
        val reader = CachedManifestReader(runner, this)
        // The second identical call is served from the cache. The single recorded run is the
        // manifest path followed by the arguments, with stderr merged.
        assertEquals("v1\n", reader.loadManifest(manifest, listOf("--version")))
        assertEquals("v1\n", reader.loadManifest(manifest, listOf("--version")))
        assertEquals(listOf(ProcessSpec(listOf(manifest.toString(), "--version"), redirectErrorStream = true)), runs)
        // A failing run gives null, and that outcome is cached too: the second --fail call adds no
        // run, leaving two in total.
        assertNull(reader.loadManifest(manifest, listOf("--fail")))
        assertNull(reader.loadManifest(manifest, listOf("--fail")))
        assertEquals(2, runs.size)
        // A manifest file that does not exist gives null without starting any process.
        assertNull(reader.loadManifest(tmp.resolve("missing"), emptyList()))
        assertEquals(2, runs.size)
    }

    @Test
    fun `homebrew candidates`() {
        // Both the opt/homebrew and usr/local Cellar prefixes sit under the root. The plain file
        // notes.txt inside the formula directory gives no candidate.
        val jdk = tmp.resolve("opt/homebrew/Cellar/openjdk@17/17.0.10").createDirectories()
        tmp.resolve("usr/local/Cellar/python@3.12/3.12.2_1").createDirectories()
        Files.createFile(tmp.resolve("opt/homebrew/Cellar/openjdk@17/notes.txt"))
        fun context() = ScanContext(tmp, tmp, emptyMap(), null, { null }, ScanSettings())
        // The formula predicate keeps only openjdk@17, and the "libexec" argument is appended to
        // the version directory.
        assertEquals(
            listOf(Candidate(jdk.resolve("libexec"), "Homebrew", Version(listOf(17, 0, 10)))),
            HomebrewCandidates({ it.startsWith("openjdk") }, "libexec").candidates(context()),
        )
        // Without a subpath the version directory itself is the candidate, and "3.12.2_1" is read
        // as 3.12.2, dropping the _1 suffix.
        assertEquals(
            listOf(Candidate(tmp.resolve("usr/local/Cellar/python@3.12/3.12.2_1"), "Homebrew", Version(listOf(3, 12, 2)))),
            HomebrewCandidates({ it.startsWith("python") }).candidates(context()),
        )
    }
}
