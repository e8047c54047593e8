package toolchain

import com.altatix.projectmodel.python.django.DjangoSite
import com.altatix.projectmodel.python.django.DjangoUrlConf
import com.altatix.projectmodel.python.django.PythonDefinitions
import com.altatix.projectmodel.python.template.TemplateRef
import com.altatix.projectmodel.python.template.TemplateTarget

/**
 * What the page graph reads of a workspace: its Django sites, their URL trees, the template
 * references of its files and the definitions of its Python modules. [files] are
 * workspace-relative paths, read through [readFile]. Each part is computed on first use and kept.
 */
class ProjectIndex(private val files: List<String>, private val readFile: (String) -> String?) {
    private val sites: List<DjangoSite> by lazy { DjangoSiteFinder.findSites(files, readFile) }

    private val urlConfs by lazy {
        sites.map { site -> site to DjangoUrlConfReader(site, projectFiles(site), { siteReader(site)(it) ?: "" }).buildUrlConf() }
    }

    private val definitions = HashMap<String, PythonDefinitions>()

    private val templateRefs by lazy {
        files.filter { it.endsWith(".py") && !PathExclusion.hasExcludedSegment(it) }.flatMap { path ->
            readFile(path)?.let { DjangoTemplateScanner.findTemplateRefs(path, it) }.orEmpty()
        }
    }

    private val store by lazy { TemplateStore(sites, files) }

    private val allTemplateRefs by lazy {
        templateRefs + files.filter { isPythonTemplate(it) && (store.hasTemplate(it) || isTemplateRoot(it)) }.flatMap { path ->
            readFile(path)?.let { TemplateTagScanner.findTemplateRefs(path, it) }.orEmpty()
        }
    }

    /** Each site with its URL tree. */
    fun urlConfs(): List<Pair<DjangoSite, DjangoUrlConf>> = urlConfs

    /** The folder the definitions of [file] are read from ("" outside any site), with a reader of them. */
    internal fun definitionsFor(file: String): Pair<String, PythonDefinitions> {
        val site = siteHolding(file)
        val base = site?.dir ?: ""
        return base to definitions.getOrPut(base) {
            if (site == null) PythonDefinitions(ModulePathResolver(files), readFile)
            else PythonDefinitions(ModulePathResolver(projectFiles(site)), siteReader(site))
        }
    }

    /** The template and URL-name references of the workspace's Python files. */
    fun templateRefs(): List<TemplateRef> = templateRefs

    fun store(): TemplateStore = store

    /** [templateRefs], plus the `extends`, `include` and `import` tags of the template files. */
    fun allTemplateRefs(): List<TemplateRef> = allTemplateRefs

    /** The files a reference loads, the one Django picks first. */
    fun pathsOf(ref: TemplateRef): List<String> =
        if (ref.target == TemplateTarget.TEMPLATE) store.resolveTemplate(ref.name, ref.file) else emptyList()

    /** The template references that load [path]. */
    fun templateRefsIn(path: String): List<TemplateRef> =
        allTemplateRefs.filter { it.target == TemplateTarget.TEMPLATE && pathsOf(it).firstOrNull() == path }

    private fun projectFiles(site: DjangoSite): List<String> =
        if (site.dir.isEmpty()) files else files.filter { it.startsWith("${site.dir}/") }.map { it.removePrefix("${site.dir}/") }

    private fun siteReader(site: DjangoSite): (String) -> String? = { readFile(site.path(it)) }

    private fun siteHolding(path: String): DjangoSite? =
        sites.filter { it.dir.isEmpty() || path.startsWith("${it.dir}/") }.maxByOrNull { it.dir.length }

    companion object {
        private val templateExtensions = setOf("html", "htm", "txt", "xml", "jinja", "jinja2", "j2")

        fun isPythonTemplate(file: String): Boolean =
            file.substringAfterLast('/').substringAfterLast('.', "") in templateExtensions

        /** Whether a folder of [file] is called `templates`. */
        fun isTemplateRoot(file: String): Boolean = file.split('/').dropLast(1).contains("templates")
    }
}
