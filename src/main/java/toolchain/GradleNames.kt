package toolchain

import com.altatix.projectmodel.gradle.GradleScript

/** Names shared by the Gradle script readers. */
object GradleNames {
    /** `kotlin` for a `.kts` script, else `groovy`. */
    fun languageFor(path: String): String = if (path.endsWith(".kts")) "kotlin" else "groovy"

    /** The model of a parsed build or settings script. */
    fun analyze(tree: SyntaxTree, kotlin: Boolean): GradleScript =
        if (kotlin) GradleKotlinScriptParser(tree).buildScript() else GradleScriptParser(tree).parse()

    val scriptBlockNames: Set<String> = setOf("subprojects", "allprojects")

    val appConfigNames: Set<String> = setOf("mainClass", "mainClassName")

    val taskNames: Set<String> = setOf("register", "create")
}
