package toolchain

import com.altatix.client.response.LevelOptionResponse
import com.altatix.client.response.LevelResponse
import com.altatix.projectmodel.version.Version

/** A build file kind whose language levels can be read and rewritten. */
interface LevelSource {
    val kinds: Set<String>
    val versionKeys: Set<String>

    suspend fun collectLevels(context: BuildContext): List<LevelResponse>

    /** The file content [text] with [level] set to [version]; [LevelException] when it cannot be written. */
    fun writeLevel(level: LevelResponse, version: String, text: String?): String
}

/** What the library's caller hands a [LevelSource]: the project, its files and the installed tools. */
interface BuildContext {
    fun project(): Project
    fun projectRoot(): String
    fun loader(): Loader
    fun commands(): Commands

    interface Project {
        val manifest: String
    }

    interface Loader {
        fun loadSource(path: String): String?
    }

    interface Commands {
        fun installs(tool: String): List<Install>
    }

    interface Install {
        val version: Version?
    }
}

/** A level that cannot be written. */
class LevelException(message: String) : RuntimeException(message)

object VersionParser {
    private val JAVA_MAJORS = listOf(8, 11, 17, 21, 25)

    /** "1.8" gives 8, "11.0.2" gives 11, anything not numeric gives null. */
    fun majorVersion(value: String): Int? {
        val version = Version.parseOrNull(value) ?: return null
        return if (version.major == 1 && version.parts.size > 1) version.parts[1] else version.major
    }

    /** The versions of the installed Java toolchains. */
    fun parseProjectVersions(context: BuildContext): List<Version> =
        context.commands().installs("java").mapNotNull { it.version }

    /** The Java majors to choose from, "1.N" for N up to 8 when [legacyNotation] is set. */
    fun normalize(projects: List<Version>, legacyNotation: Boolean): List<LevelOptionResponse> =
        (JAVA_MAJORS + projects.map { majorVersion(it.toString()) ?: it.major }).distinct().sorted().map { major ->
            LevelOptionResponse(if (legacyNotation && major <= 8) "1.$major" else "$major", "Java $major")
        }
}

object VersionFormatter {
    private val JVM_TARGETS = listOf("1.8", "11", "17", "21")
    private val KOTLIN_VERSIONS = listOf("1.9", "2.0", "2.1", "2.2")

    /** "17.0" gives "17". */
    fun simplify(value: String): String = value.removeSuffix(".0")

    /** The Kotlin JVM targets to choose from, with the installed Java majors. */
    fun targetFrom(projects: List<Version>): List<LevelOptionResponse> =
        (JVM_TARGETS + projects.map { VersionParser.majorVersion(it.toString()) ?: it.major }.filter { it > 8 }.map { "$it" })
            .distinct().sortedBy { VersionParser.majorVersion(it) }
            .map { LevelOptionResponse(it, "JVM $it") }

    /** The Kotlin language and API versions to choose from, with the one [kotlinVersion] names. */
    fun fromProperty(kotlinVersion: String?): List<LevelOptionResponse> =
        (KOTLIN_VERSIONS + listOfNotNull(kotlinVersion?.let(Version::parseOrNull)?.parts?.take(2)?.joinToString(".")))
            .distinct().sortedBy { Version.parse(it) }
            .map { LevelOptionResponse(it, "Kotlin $it") }
}
