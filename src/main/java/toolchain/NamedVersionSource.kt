/*
 * Looks up the version called `name` in the Gradle version catalog under the scanned path and
 * turns it into a toolchain. The result carries evidence naming the catalog file and the entry's
 * line.
 */
package toolchain

import com.altatix.projectmodel.Decided
import com.altatix.projectmodel.Evidence
import com.altatix.projectmodel.TomlTree
import com.altatix.projectmodel.version.Version

/** The version called [name] in the `[versions]` table of the Gradle version catalog. */
class NamedVersionSource(
    private val name: String,
    private val normalize: (Version) -> Version,
) : ToolchainSource<Toolchain> {
    /**
     * Gives an empty list when the catalog cannot be read, has no such entry, or its value does
     * not parse as a version; otherwise gives exactly one result.
     */
    override fun findToolchains(path: String, loader: ContentLoader): List<Decided<Toolchain>> {
        val file = PathUtils.join(path, "gradle/libs.versions.toml")
        val text = loader.read(file) ?: return emptyList()
        val entry = TomlTree.parse(text)?.entriesIn(listOf("versions"))?.firstOrNull { it.key == listOf(name) }
            ?: return emptyList()
        // The catalog value is unquoted before parsing, and the parsed version goes through
        // `normalize` before it is wrapped.
        val version = Version.parseOrNull(TomlTree.unquote(entry.value)) ?: return emptyList()
        return listOf(Decided(VersionToolchain(normalize(version)), Evidence(file, entry.line, "the version named $name in libs.versions.toml")))
    }
}
