package toolchain

/** The project's files, by '/'-separated relative path; handed in by the library's caller. */
interface ProjectFiles {
    /** [dir], then its ancestors up to "". */
    fun list(dir: String): List<String>

    fun exists(path: String): Boolean

    fun read(path: String): String?

    companion object {
        /** The directory holding [path]; "" at the top. */
        fun parentDir(path: String): String = PathUtils.packageDir(path)

        fun join(dir: String, name: String): String = PathUtils.join(dir, name)
    }
}
