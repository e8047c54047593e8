/*
 * Describes the Bundler ecosystem for detection: id "bundler", rank 70, and Gemfile as its only
 * marker file, plus a wider private project-file set.
 */
package toolchain

/** Ecosystem detector for the Bundler toolchain. */
internal class BundlerEcosystem : Detector {
    override val id: String = "bundler"
    private val displayName: String = "Bundler"
    override val rank: Int = 70
    override val markerFiles: Set<String> = setOf("Gemfile")
    private val projectFiles: Set<String> = setOf("Gemfile", "Gemfile.lock", ".ruby-version")
}
