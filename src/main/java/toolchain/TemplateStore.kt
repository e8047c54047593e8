package toolchain

import com.altatix.projectmodel.python.django.DjangoSite

/**
 * The template folders of the Django sites of a workspace, in Django's search order: the
 * TEMPLATES DIRS, then each installed app's `templates` folder when APP_DIRS is on.
 */
class TemplateStore(private val sites: List<DjangoSite>, files: List<String>) {
    private val fileSet = files.toHashSet()

    private val rootsBySite: Map<String, List<String>> = sites.associate { site ->
        val layout = site.layout
        val dirs = if (layout == null) emptyList() else layout.templates + if (layout.appDirs) {
            site.project.appsInfo?.apps.orEmpty().mapNotNull { app -> app.folder?.let { "$it/templates" } }
        } else emptyList()
        site.dir to dirs.map { site.path(it).trimEnd('/') }.distinct()
    }

    private val allRoots = rootsBySite.values.flatten().distinct()

    /** Whether [path] is a file under a template folder. */
    fun hasTemplate(path: String): Boolean = path in fileSet && allRoots.any { holds(it, path) }

    /** The names [path] is loaded by: its path inside each template folder holding it. */
    fun viewNamesFor(path: String): List<String> =
        allRoots.filter { holds(it, path) }.map { if (it.isEmpty()) path else path.removePrefix("$it/") }.distinct()

    /** The files a template [name] loads from [fromFile]'s site, the one Django picks first. */
    fun resolveTemplate(name: String, fromFile: String): List<String> {
        val site = sites.filter { it.dir.isEmpty() || fromFile.startsWith("${it.dir}/") }.maxByOrNull { it.dir.length }
        val roots = site?.let { rootsBySite.getValue(it.dir) } ?: allRoots
        val relative = name.trimStart('/')
        return roots.map { PathUtils.join(it, relative) }.filter { it in fileSet }.distinct()
    }

    private fun holds(root: String, path: String): Boolean = root.isEmpty() || path.startsWith("$root/")
}
