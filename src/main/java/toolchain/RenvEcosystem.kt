package toolchain

/** Ecosystem detector for the R toolchain. */
internal class RenvEcosystem : Detector {
    override val id: String = "r"
    private val displayName: String = "R"
    override val rank: Int = 85
    /**
     * Two markers: the R package DESCRIPTION file and the renv lockfile.
     */
    override val markerFiles: Set<String> = setOf("DESCRIPTION", "renv.lock")
}
