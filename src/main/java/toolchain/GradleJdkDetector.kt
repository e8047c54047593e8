/*
 * Finds the JDK a Gradle build runs on by reading `org.gradle.java.home` from `gradle.properties`
 * files, and reports it as at most one jdk usage. The root file is read first, then the first
 * subproject file that sets the key.
 */
package toolchain

import com.altatix.projectmodel.usage.Usage

/**
 * The JDK the Gradle build runs on, as set by `org.gradle.java.home`. The root `gradle.properties`
 * wins if it sets the key; otherwise the first subproject that does.
 */
class GradleJdkDetector : UsageDetector {
    override fun findUsages(ctx: ProjectContext): List<Usage> {
        if (ctx.buildTool != "gradle") return emptyList()

        val rootGradleProperties = ctx.project.dir.resolve("gradle.properties")
        val rootCandidate = ctx.readText(rootGradleProperties)?.let { ctx.displayPath(rootGradleProperties) to it }
        // The key check here lets a subproject file without it fall through to the next directory.
        val subprojectCandidate = ctx.subprojectDirs.firstNotNullOfOrNull { dir ->
            val file = ctx.resolveIn(dir, "gradle.properties")
            readTextOrNull(ctx.fileSystem, file)
                ?.takeIf { PropertyParser.findValue(it, "org.gradle.java.home") != null }
                ?.let { ctx.displayPath(file) to it }
        }

        // The root comes first, so its value wins. A root file without the key yields null, and
        // the subproject value is used instead.
        val usage = listOfNotNull(rootCandidate, subprojectCandidate).firstNotNullOfOrNull { (file, text) ->
            PropertyParser.findValue(text, "org.gradle.java.home")?.let { path ->
                Usage(
                    targetKind = "jdk",
                    layer = 50,
                    reference = "Gradle runs on it (org.gradle.java.home)",
                    location = ctx.jdkLocation(path),
                    file = file,
                    line = PropertyParser.lineOf(text, "org.gradle.java.home"),
                )
            }
        }
        return usage?.let { listOf(it) } ?: emptyList()
    }
}
