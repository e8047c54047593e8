package toolchain

import com.altatix.projectmodel.Decided
import com.altatix.projectmodel.Evidence
import com.altatix.projectmodel.version.Version

/**
 * What JDK a project builds or runs with, and why. Gradle can say this in a properties file, in a build
 * script's toolchain block, or in a sdkman file, so this runs a chain of sources and keeps the first answer.
 *
 * Detection finds a version; it never checks that one is installed.
 */
object ToolchainDetector {

    /**
     * Order sets priority: the daemon criteria file outranks a build script, which outranks
     * .sdkmanrc, and so on.
     */
    private val chain = ToolchainChain<Toolchain>(
        listOf(
            GradleDaemonJvmSource(),
            BuildScriptSource(),
            SdkmanSource(),
            // a version named "jdk"
            NamedVersionSource("jdk", ToolchainDetector::normalize),
            JavaVersionFileSource()
        ),
        // used when every source declines; it carries no file, so detect reports nothing found.
        fallback = Decided(VersionToolchain(Version(emptyList())), Evidence(null, null, ""))
    )

    fun detect(path: String, loader: ContentLoader): Decided<Toolchain>? =
        chain.resolve(path, loader).chosen.takeIf { it.evidence.file != null }


    /** Reduces a version to its major component, reading legacy "1.x" versions as x (1 when x is missing). */
    private fun normalize(version: Version): Version =
        Version(listOf(if (version.major == 1) version.parts.getOrElse(1) { 1 } else version.major))



    /** Gradle's daemon JVM criteria. */
    private class GradleDaemonJvmSource : ToolchainSource<Toolchain> {
        override fun findToolchains(path: String, loader: ContentLoader): List<Decided<Toolchain>> {
            val file = PathUtils.join(path, "gradle/gradle-daemon-jvm.properties")
            val text = loader.read(file) ?: return emptyList()
            val raw = PropertyParser.findValue(text, "toolchainVersion") ?: return emptyList()
            // An unparseable value makes this source decline, so the chain moves on instead of
            // failing.
            val version = Version.parseOrNull(raw) ?: return emptyList()
            return listOf(
                Decided(
                    VersionToolchain(normalize(version)),
                    Evidence(file, PropertyParser.lineOf(text, "toolchainVersion"), "Gradle's daemon JVM criteria")
                )
            )
        }
    }

    /**
     * The toolchain requested in a Gradle build script through jvmToolchain or JavaLanguageVersion.of.
     * Kotlin and Groovy scripts are both parsed into a syntax tree that is walked here.
     */
    private class BuildScriptSource : ToolchainSource<Toolchain> {

        override fun findToolchains(path: String, loader: ContentLoader): List<Decided<Toolchain>> {
            // Only a loader that is also a PathUtils can list scripts; any other loader gives no
            // build-script answer.
            val own = (loader as? PathUtils)?.listScripts(path) ?: emptyList()
            // only scripts at the root or in buildSrc/ and build-logic/, shallowest first.
            val shared = own.filter {
                (it.endsWith(".gradle.kts") || it.endsWith(".gradle")) &&
                    (it.count { c -> c == '/' } == 0 || it.startsWith("buildSrc/") || it.startsWith("build-logic/"))
            }.sortedWith(compareBy({ it.count { c -> c == '/' } }, { it }))
            // At most 40 scripts are tried, and the first with a toolchain wins. For example,
            // build.gradle.kts (no slash) is tried before buildSrc/build.gradle.kts (one slash),
            // and ties go by name.
            return shared.take(40).firstNotNullOfOrNull { relative -> parseToolchain(PathUtils.join(path, relative), loader) }
                ?.let { listOf(it) } ?: emptyList()
        }

        private fun parseToolchain(file: String, loader: ContentLoader): Decided<Toolchain>? {
            val content = loader.read(file) ?: return null
            // A plain substring check skips parsing files that cannot hold a toolchain call.
            if (toolchainCalls.none(content::contains)) return null
            // Any parse failure counts as no toolchain in this file.
            val tree = try { SourceParser.parse(if (file.endsWith(".kts")) "kotlin" else "groovy", content) } catch (_: Throwable) { return null }
            for (call in tree.root().descendants().filter { matchesToolchainCall(tree, it) }) {
                // Takes the first leaf whose text, without spaces or quotes, is an integer, as in
                // jvmToolchain(17) or JavaLanguageVersion.of("17"). Calls without such a literal
                // are skipped.
                val token = call.descendants().firstOrNull {
                    it.childNodes.isEmpty() && tree.textOf(it).trim().trim('\'', '"').toIntOrNull() != null
                } ?: continue
                val version = Version.parseOrNull(tree.textOf(token).trim().trim('\'', '"')) ?: continue
                return Decided(VersionToolchain(normalize(version)), Evidence(file, call.line(), "a toolchain in ${file.substringAfterLast('/')}"))
            }
            return null
        }

        /**
         * Accepts only the innermost node starting with a call, so the literal found among its
         * descendants is the call's own.
         */
        private fun matchesToolchainCall(tree: SyntaxTree, node: SyntaxNode): Boolean {
            if (node.childNodes.isEmpty()) return false
            if (toolchainPrefixes.none(tree.textOf(node)::startsWith)) return false
            return node.childNodes.none { child ->
                child.childNodes.isNotEmpty() && toolchainPrefixes.any(tree.textOf(child)::startsWith)
            }
        }

        private companion object {
            private val toolchainCalls = setOf("jvmToolchain", "JavaLanguageVersion.of")
            /**
             * The trailing space matches Groovy's jvmToolchain 17 form, and neither prefix matches
             * longer names such as jvmToolchainX.
             */
            private val toolchainPrefixes = toolchainCalls.flatMap { listOf("$it(", "$it ") }
        }
    }

    private class SdkmanSource : ToolchainSource<Toolchain> {
        override fun findToolchains(path: String, loader: ContentLoader): List<Decided<Toolchain>> {
            // Each listed entry is treated as a directory; the first one with a parseable java
            // entry wins.
            for (dir in loader.listFiles(path)) {
                val file = PathUtils.join(dir, ".sdkmanrc")
                val text = loader.read(file) ?: continue
                val raw = PropertyParser.findValue(text, "java") ?: continue
                val version = Version.parseOrNull(raw) ?: continue
                return listOf(
                    Decided(
                        VersionToolchain(normalize(version)),
                        Evidence(file, PropertyParser.lineOf(text, "java"), "SDKMAN's .sdkmanrc")
                    )
                )
            }
            return emptyList()
        }
    }

    private class JavaVersionFileSource : ToolchainSource<Toolchain> {
        override fun findToolchains(path: String, loader: ContentLoader): List<Decided<Toolchain>> {
            for (dir in loader.listFiles(path)) {
                val file = PathUtils.join(dir, ".java-version")
                val version = loader.read(file)?.let { Version.parseOrNull(it.trim()) } ?: continue
                // The whole file is the version, so the evidence line is always 1.
                return listOf(Decided(VersionToolchain(normalize(version)), Evidence(file, 1, ".java-version")))
            }
            return emptyList()
        }
    }
}
