package toolchain

import com.altatix.projectmodel.Decided

/** Asks [sources] in order; the first answer wins, else [fallback]. */
class ToolchainChain<T>(
    private val sources: List<ToolchainSource<T>>,
    private val fallback: Decided<T>,
) {
    data class Resolution<T>(val chosen: Decided<T>)

    fun resolve(path: String, loader: ContentLoader): Resolution<T> =
        Resolution(sources.firstNotNullOfOrNull { it.findToolchains(path, loader).firstOrNull() } ?: fallback)
}
