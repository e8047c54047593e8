package toolchain

import com.altatix.projectmodel.TomlTree
import java.util.concurrent.atomic.AtomicReference

// One-entry cache keyed by the identity of the raw-lines list, so repeated lookups on the same
// list parse it only once.
internal object TomlLookup {
    private val cachedTree = AtomicReference<Pair<List<String>, TomlTree?>?>(null)

    fun lookupLine(lines: List<String>, keyPath: List<String>, key: String): Int? {
        // The hit test uses identity, so an equal list built anew is reparsed and replaces the
        // entry; a null parse result is cached too.
        val tree = cachedTree.get()?.takeIf { it.first === lines }?.second
            ?: TomlTree.parse(lines.joinToString("\n")).also {
                cachedTree.set(lines to it)
            }
        return tree?.findLine(keyPath, key)
    }
}
