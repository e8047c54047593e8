/*
 * Gives providers a BuildContext backed by in-memory maps, so they run against fixed file texts
 * and installed tool versions.
 */
package toolchain

import com.altatix.projectmodel.version.Version

/** A BuildContext over a map of files and the installed tool versions. */
class LevelsBuildContext(
    private val files: Map<String, String>,
    private val manifest: String = "",
    private val root: String = "",
    private val installed: Map<String, List<String>> = emptyMap(),
) : BuildContext {
    override fun project() = object : BuildContext.Project {
        override val manifest = this@LevelsBuildContext.manifest
    }

    override fun projectRoot() = root

    override fun loader() = object : BuildContext.Loader {
        // Yields null for a path that is absent from the map.
        override fun loadSource(path: String) = files[path]
    }

    override fun commands() = object : BuildContext.Commands {
        // A tool with no entry gives an empty list. Each listed string becomes one Install whose
        // version is Version.parseOrNull of it.
        override fun installs(tool: String) = installed[tool].orEmpty().map {
            object : BuildContext.Install {
                override val version = Version.parseOrNull(it)
            }
        }
    }
}
