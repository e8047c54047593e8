package toolchain

/** The project's files, handed in by the caller. */
interface PathUtils {
    fun exists(path: String): Boolean

    /** The Gradle build scripts under [path], relative to it (e.g. `buildSrc/build.gradle.kts`). */
    fun listScripts(path: String): List<String> = emptyList()

    companion object {
        /** [name] inside [dir]; [name] alone when [dir] is empty. */
        fun join(dir: String, name: String): String = if (dir.isEmpty()) name else "$dir/$name"

        /** The forward-slash parent of [path]: "pkg/a/b.go" gives "pkg/a", a path without a slash gives "". */
        fun packageDir(path: String): String = path.substringBeforeLast('/', missingDelimiterValue = "")

        /** The same as [join]. */
        fun resolve(dir: String, file: String): String = join(dir, file)
    }
}
