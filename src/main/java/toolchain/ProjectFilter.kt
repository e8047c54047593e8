package toolchain

/** Tells whether a distribution is among a project's dependencies. */
fun interface ProjectFilter {
    fun matches(distribution: String): Boolean
}
