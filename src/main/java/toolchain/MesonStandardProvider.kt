/*
 * Reports and rewrites the C and C++ standards of a Meson project through MesonBuildFile.
 * collectLevels reads meson.build from the project root. It builds at most two responses, C++
 * first, each with the current cpp_std or c_std value, where it is set and the catalog's standards
 * as choices. writeLevel either replaces every existing value of the option or inserts a new
 * default option. It throws LevelException when the text is null or there is no project() to
 * insert into.
 */
package toolchain

import com.altatix.client.response.LevelResponse
import com.altatix.projectmodel.level.LevelSite
import com.altatix.projectmodel.level.Splice

class MesonStandardProvider : LevelSource {

    override val kinds = setOf("meson")
    override val versionKeys = setOf("cpp", "c")

    override suspend fun collectLevels(context: BuildContext): List<LevelResponse> {
        val file = PathUtils.join(context.projectRoot(), "meson.build")
        // When the loader returns null, no levels are reported.
        val buildFile = context.loader().loadSource(file) ?: return emptyList()

        val meson = MesonBuildFile(buildFile)
        val sources = meson.getSources()
        return listOf(true, false).mapNotNull { cpp ->
            val sites = meson.findSites(optionKey(cpp))
            // C only counts as used when C++ is not named as well
            val used = if (cpp) "cpp" in sources else "c" in sources && "cpp" !in sources
            // A language is reported if its option is set or project() names it; with project('x',
            // 'c') only C is reported.
            if (sites.isEmpty() && !used) {
                return@mapNotNull null
            }
            // Only the first site sets the current value when the option appears more than once.
            val current = sites.firstOrNull()?.value
            val parsed = current?.let(StandardsCatalog::parseStandard)
            val keys = StandardsCatalog.collectKeys(context, cpp)
            val flag = StandardsCatalog.compilerFlag(context, cpp)
            val options =
                StandardsCatalog.standardsFor(cpp).map { standard ->
                    val target = if (parsed?.second == true) standard.gnu.first() else standard.spellings.first()
                    StandardsCatalog.standardEntry(standard, target, keys, flag)
                }
            LevelResponse(
                key = if (cpp) "cpp" else "c",
                label = if (cpp) "C++" else "C",
                spec = current,
                display = parsed?.first?.label ?: current ?: "default",
                source = sites.takeIf(List<LevelSite>::isNotEmpty)?.let { file },
                line = sites.firstOrNull()?.line,
                target = file,
                projectVersions = options,
                hint = if (sites.isEmpty()) "Set nowhere: the compiler's own default applies" else null,
            )
        }
    }

    override fun writeLevel(level: LevelResponse, version: String, text: String?): String {
        if (text == null) {
            throw LevelException("${level.target} is not there to write the ${level.label} standard into.")
        }
        val meson = MesonBuildFile(text)
        val key = optionKey(level.key == "cpp")
        val sites = meson.findSites(key)
        if (sites.isNotEmpty()) {
            // Every existing site is rewritten, so repeated settings stay in agreement.
            return Splice.applyAll(text, sites.map { it.splice(version) })
        }

        // Insertion happens only when no site exists, so a second entry is never added.
        val splice = meson.addDefaultOption(key, version)
        if (splice == null) {
            throw LevelException("${level.target} has no project() to set the ${level.label} standard in.")
        }
        return Splice.applyAll(text, listOf(splice))
    }

    private fun optionKey(cpp: Boolean): String = if (cpp) "cpp_std" else "c_std"
}
