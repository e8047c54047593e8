/*
 * Declares the LuaRocks detector, ranked 75, matching files ending in .rockspec.
 */
package toolchain

class LuaRocksDetector : Detector {
    override val id: String = "luarocks"
    private val displayName: String = "LuaRocks"
    override val rank: Int = 75
    override val filePatterns: Set<String> = setOf("*.rockspec")
}
