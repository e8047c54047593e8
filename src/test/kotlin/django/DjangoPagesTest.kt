/*
 * Checks the Django reading pieces one at a time over the in-memory fixture: the URLconf reader,
 * module and definition lookup, the template reference scanner, and the page builder that joins
 * them. The page tests enter one page from a view line, a URL line and a template line, and expect
 * the same contents with only the title changed. They also cover an admin route, a view that no
 * URL calls, a file that gives no page, and a FastAPI route decorator with no Django files.
 */
package toolchain

import com.altatix.projectmodel.python.django.DjangoLayout
import com.altatix.projectmodel.python.django.DjangoProject
import com.altatix.projectmodel.python.django.DjangoSite
import com.altatix.projectmodel.python.django.DjangoView
import com.altatix.projectmodel.python.django.PythonDefinition
import com.altatix.projectmodel.python.django.PythonDefinitions
import com.altatix.projectmodel.python.page.PagePlace
import com.altatix.projectmodel.python.page.PythonPage
import com.altatix.projectmodel.python.page.PythonPages
import com.altatix.projectmodel.python.template.TemplateRef
import com.altatix.projectmodel.python.template.TemplateTarget
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class DjangoPagesTest {
    /**
     * These tests give the reader only a root URLconf, so every project field is null or empty.
     */
    private val anyProject = DjangoProject(null, null, null, null, emptyList(), emptyList())

    /**
     * A site at the workspace root (empty path) whose layout sets only the root URLconf and
     * APP_DIRS true.
     */
    private fun site(rootUrlconf: String) =
        DjangoSite("", anyProject, DjangoLayout(rootUrlconf, emptyList(), true, emptyList(), emptyList()))

    @Test
    fun `the URL tree follows include with namespaces and views`() {
        // The reader takes the path list and a read function; here missing files read as empty
        // text.
        val conf = DjangoUrlConfReader(site("mysite.urls"), DjangoFixture.paths) { DjangoFixture.read(it) ?: "" }.buildUrlConf()
        assertEquals("mysite/urls.py", conf.rootUrlconfPath)
        assertEquals(emptyList(), conf.warnings)
        // The destructuring expects walk() to give the admin route, the blog include and its one
        // child, in that order.
        val (admin, blog, detail) = conf.walk()
        assertEquals(listOf("admin/", "/admin/", "admin", null, "mysite/urls.py", 3), listOf(admin.routeText, admin.fullPath, admin.namespace, admin.name, admin.declaredIn, admin.line))
        assertEquals(DjangoView("admin.site.urls", null), admin.view)
        assertEquals("Django's admin site: its pages are Django's own.", admin.message)
        // include("blog.urls") passes no namespace, so the 'blog' here matches app_name in
        // blog/urls.py.
        assertEquals(listOf("/blog/", "blog", "blog.urls", 3), listOf(blog.fullPath, blog.namespace, blog.included, blog.line))
        assertEquals(listOf(detail), blog.children)
        assertEquals(listOf("/blog/<int:pk>/", "detail", "blog", "blog/urls.py", 4), listOf(detail.fullPath, detail.name, detail.namespace, detail.declaredIn, detail.line))
        assertEquals("views.detail", detail.view!!.dottedPath)
        val definition = detail.view!!.definition!!
        // Offset 80 is where def detail starts: the two import lines before it are 55 and 25
        // characters long, newlines included.
        assertEquals(listOf("blog/views.py", "detail", "function", 3, 80), listOf(definition.file, definition.name, definition.kind, definition.line, definition.startOffset))

        // A root module with no file gives no URLs and one warning instead of failing.
        val missing = DjangoUrlConfReader(site("nope.urls"), DjangoFixture.paths) { DjangoFixture.read(it) ?: "" }.buildUrlConf()
        assertEquals(emptyList(), missing.urls)
        assertEquals(listOf("The root URLconf nope.urls is not a file of this project."), missing.warnings)
    }

    @Test
    fun `modules resolve to files and callees to definitions`() {
        // The src/ prefix is not part of module names, so pkg.mod maps to src/pkg/mod.py and pkg
        // maps to its folder.
        val modules = ModulePathResolver(listOf("src/pkg/__init__.py", "src/pkg/mod.py"))
        assertEquals("src/pkg/mod.py", modules.resolveModule("pkg.mod"))
        assertEquals("src/pkg", modules.resolvePackage("pkg"))
        // One leading dot with an empty module name, from inside src/pkg, resolves to that
        // package's __init__.py.
        assertEquals("src/pkg/__init__.py", modules.resolveRelative("src/pkg/mod.py", 1, ""))
        val post = PythonDefinitions(ModulePathResolver(DjangoFixture.paths), DjangoFixture::read).findDefinition("blog/views.py", "Post")!!
        assertEquals(PythonDefinition("blog/models.py", post.startOffset, post.endOffset, "Post", "class", 2), post)
        val plain = mapOf("app.py" to "import utils\nutils.helper()\n", "utils.py" to "x = 1\ndef helper(): pass\n")
        // A dotted name reached through import utils finds helper. It starts at 6, after the 6
        // characters of "x = 1\n", and ends 18 characters later at 24, the end of 'def helper():
        // pass'.
        assertEquals(
            PythonDefinition("utils.py", 6, 24, "helper", "function", 2),
            PythonDefinitions(ModulePathResolver(plain.keys.toList()), plain::get).findDefinition("app.py", "utils.helper"),
        )
    }

    @Test
    fun `template refs from render calls and class-based views`() {
        assertEquals(
            listOf(
                TemplateRef(TemplateTarget.TEMPLATE, "blog/detail.html", "render", "blog/views.py", 175, 191, 5, "detail", 3),
                TemplateRef(TemplateTarget.TEMPLATE, "blog/post_list.html", "implicit", "blog/views.py", 248, 252, 7, "PostList", 6, true),
            ),
            DjangoTemplateScanner.findTemplateRefs("blog/views.py", DjangoFixture.read("blog/views.py")!!),
        )
        // A redirect call counts as a hint; a plain assignment does not.
        assertTrue(DjangoTemplateScanner.containsTemplateHint("return redirect(\"home\")"))
        assertFalse(DjangoTemplateScanner.containsTemplateHint("x = 1"))
    }

    @Test
    fun `pages of a view, a pattern, a template and an admin route`() {
        val pages = PythonPages(ProjectIndex(DjangoFixture.paths, DjangoFixture::read))
        val u = PagePlace("/blog/<int:pk>/", "blog/urls.py", 4, "blog:detail")
        val v = PagePlace("detail", "blog/views.py", 3, "view")
        val p = PagePlace("Post", "blog/models.py", 2, "queried")
        val t = listOf(
            PagePlace("blog/detail.html", "blog/templates/blog/detail.html", 1, "renders"),
            PagePlace("base.html", "blog/templates/base.html", 1, "extended by blog/detail.html"),
            PagePlace("blog/_nav.html", "blog/templates/blog/_nav.html", 1, "included by base.html"),
        )
        // One page joins the view, its URL, the rendered template with its extends and include
        // chain, and the queried model.
        val page = PythonPage(title = "detail", urls = listOf(u), views = listOf(v), templates = t, models = listOf(p), notes = emptyList())
        assertEquals(page, pages.findPage("blog/views.py", 4))
        // From a pattern line the title is the URL's full path; from a template line it is the
        // template name. Everything else stays the same.
        assertEquals(page.copy(title = "/blog/<int:pk>/"), pages.findPage("blog/urls.py", 4))
        assertEquals(page.copy(title = "blog/detail.html"), pages.findPage("blog/templates/blog/detail.html", 1))
        // admin/ has no name, so its role is 'no name'. Its view has no file or line in this
        // project, which brings the second note.
        assertEquals(
            PythonPage(
                "/admin/", listOf(PagePlace("/admin/", "mysite/urls.py", 3, "no name")),
                listOf(PagePlace("admin.site.urls", null, null, "view")), emptyList(), emptyList(),
                listOf(
                    "Django's admin site: its pages are Django's own.",
                    "Its view admin.site.urls is not defined in this project (Django's own, or a library's).",
                ),
            ),
            pages.findPage("mysite/urls.py", 3),
        )
        assertEquals(
            PythonPage("PostList", emptyList(), listOf(PagePlace("PostList", "blog/views.py", 6, "view")), emptyList(), listOf(p), listOf("No URL pattern of the project calls this view.")),
            pages.findPage("blog/views.py", 7),
        )
        // A path outside any view, URL or template gives null.
        assertNull(pages.findPage("README.md", 1))
    }

    @Test
    fun `a route decorator makes a page without Django`() {
        val main = "from fastapi import FastAPI\napp = FastAPI()\n@app.get(\"/items\")\ndef list_items():\n    return []\n"
        // The file list holds only main.py, with no manage.py or settings, yet the route decorator
        // still makes a page.
        val pages = PythonPages(ProjectIndex(listOf("main.py")) { if (it == "main.py") main else null })
        assertEquals(
            PythonPage("list_items", listOf(PagePlace("/items", "main.py", 3, "GET on app")), listOf(PagePlace("list_items", "main.py", 4, "view")), emptyList(), emptyList(), emptyList()),
            pages.findPage("main.py", 5),
        )
        // The decorator's own line gives no page, while a line in the body does.
        assertNull(pages.findPage("main.py", 3))
    }
}
