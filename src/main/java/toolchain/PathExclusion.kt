/*
 * Reports whether a slash-separated path contains a directory segment whose name is in a fixed
 * set, scanning segment by segment.
 */
package toolchain

// Third-party and build-output directory names excluded from file discovery.
internal object PathExclusion {
    /**
     * Matching is exact and case-sensitive, so "Build" or "BUILD" is not excluded.
     */
    private val excludedDirNames = setOf(
        "node_modules", "vendor",
        ".venv", "venv", ".tox",
        "site-packages", "__pycache__",
        ".yarn", "Pods",
        "target", "build", "dist", "out",
        ".gradle", ".next", ".nuxt", ".turbo", ".svelte-kit",
        ".build", "DerivedData", ".swiftpm",
        ".git", ".idea",
    )

    // Only directory segments (those followed by '/') are checked.
    fun hasExcludedSegment(path: String): Boolean {
        var segStart = 0
        while (true) {
            val segEnd = path.indexOf('/', segStart)
            // The text after the last '/' is never checked, so "src/build" gives false while
            // "src/build/x" gives true.
            if (segEnd < 0) return false
            if (segment(path, segStart, segEnd) in excludedDirNames) return true
            // With "a/node_modules/x", the scan checks "a", then "node_modules", and returns true.
            segStart = segEnd + 1
        }
    }

    private fun segment(path: String, start: Int, end: Int): String =
        path.substring(start, end)
}
