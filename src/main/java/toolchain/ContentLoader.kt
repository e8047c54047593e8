package toolchain

/** Reads project files; handed in by the library's caller. */
interface ContentLoader {
    /** The text of [path], or null when it cannot be read. */
    fun read(path: String): String?

    fun readText(path: String): String? = read(path)

    /** The directories to look in for [path]: [path] first, then its ancestors. */
    fun listFiles(path: String): List<String> = list(path)

    fun exists(path: String): Boolean = read(path) != null

    /** [dir], then its ancestors up to "", nearest first. */
    fun list(dir: String): List<String> =
        generateSequence(dir) { if (it.isEmpty()) null else it.substringBeforeLast('/', "") }.toList()

    companion object {
        /** The text of [path] as [loader] reads it. */
        fun read(loader: ContentLoader, path: String): String? = loader.read(path)
    }
}
