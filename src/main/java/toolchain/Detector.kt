package toolchain

/**
 * A static description of an ecosystem: the caller keeps a detector when a directory holds one of its
 * [markerFiles] or a file matching one of its [filePatterns] globs, and orders the kept ones by [rank].
 */
interface Detector {
    val id: String
    val rank: Int
    val markerFiles: Set<String> get() = emptySet()
    val filePatterns: Set<String> get() = emptySet()
}
