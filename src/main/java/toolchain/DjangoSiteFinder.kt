package toolchain

import com.altatix.projectmodel.python.django.DjangoLayout
import com.altatix.projectmodel.python.django.DjangoProject
import com.altatix.projectmodel.python.django.DjangoSite

/** Finds and reads the Django projects in a workspace: one per `manage.py`, with its settings modelled. */
internal object DjangoSiteFinder {
    /**
     * Keeps `manage.py` files at most four separators deep, shallowest first and then by path,
     * capped at eight. For example, `a/b/manage.py` has depth 2.
     */
    fun findSites(
        paths: List<String>,
        readFile: (String) -> String?,
    ): List<DjangoSite> =
        paths
            .filter { it == "manage.py" || it.endsWith("/manage.py") }
            .filterNot { PathExclusion.hasExcludedSegment(it) }
            .filter { it.depth() <= 4 }
            .sortedWith(compareBy({ it.depth() }, { it }))
            .take(8)
            .mapNotNull { manageFile ->
                val projectDir = manageFile.substringBeforeLast('/', missingDelimiterValue = "")
                // A root `manage.py` gives an empty prefix, so every workspace path passes the
                // filter unchanged.
                val prefix = if (projectDir.isEmpty()) "" else "$projectDir/"
                // The loader sees project-relative paths, while `readFile` still receives
                // workspace-relative ones. A project that cannot be discovered drops the site.
                val project: DjangoProject =
                    DjangoProjectLoader.discoverProject(
                        files = paths.filter { it.startsWith(prefix) }.map { it.removePrefix(prefix) },
                        readFile = { readFile("$prefix$it") },
                    ) ?: return@mapNotNull null
                // Null when the project has no settings file.
                val layout: DjangoLayout? =
                    project.settingsFile?.let { settings ->
                        SettingsParser(ModulePathResolver(paths.filter { it.startsWith(prefix) }.map { it.removePrefix(prefix) }), { readFile("$prefix$it") }).parse(settings)
                    }
                DjangoSite(projectDir, project, layout)
            }

    /** Number of `/` separators in a workspace-relative path. */
    private fun String.depth(): Int = count { it == '/' }
}
