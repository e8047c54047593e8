package toolchain

import com.altatix.projectmodel.Decided

/** One place a toolchain can be asked for; an empty list means it has no answer. */
interface ToolchainSource<T> {
    fun findToolchains(path: String, loader: ContentLoader): List<Decided<T>>
}
