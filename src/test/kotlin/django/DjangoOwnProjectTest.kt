/*
 * Writes a project to disk and passes the same sorted file list and reader to three stages in
 * turn: the site finder, the URL index and the page builder. Unlike the in-memory fixture,
 * manage.py names its settings inside main(), and the settings module sits two packages deep. One
 * template also lives in a project-level templates folder. Each assertion checks what one stage
 * makes of these same files.
 */
package toolchain

import com.altatix.projectmodel.python.django.DjangoApp
import com.altatix.projectmodel.python.django.DjangoCommand
import com.altatix.projectmodel.python.django.DjangoLayout
import com.altatix.projectmodel.python.django.DjangoSettingsModule
import com.altatix.projectmodel.python.page.PagePlace
import com.altatix.projectmodel.python.page.PythonPage
import com.altatix.projectmodel.python.page.PythonPages
import java.io.File
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.jupiter.api.io.TempDir

/** A small Django project with a settings package, a tuple include and class-based views, in a temporary folder. */
class DjangoOwnProjectTest {
    /**
     * JUnit sets this folder before the test runs and deletes it afterwards.
     */
    @TempDir
    lateinit var tmp: Path

    private val sources = mapOf(
        "manage.py" to "#!/usr/bin/env python\nimport os\nimport sys\n\n\ndef main():\n" +
            "    os.environ.setdefault(\"DJANGO_SETTINGS_MODULE\", \"config.settings.base\")\n" +
            "    from django.core.management import execute_from_command_line\n    execute_from_command_line(sys.argv)\n\n\n" +
            "if __name__ == \"__main__\":\n    main()\n",
        "config/__init__.py" to "",
        "config/settings/__init__.py" to "",
        "config/settings/base.py" to "from pathlib import Path\n\nBASE_DIR = Path(__file__).resolve().parent.parent.parent\n" +
            "INSTALLED_APPS = [\n    \"django.contrib.auth\",\n    \"shop\",\n]\nROOT_URLCONF = \"config.urls\"\n" +
            "TEMPLATES = [\n    {\n        \"BACKEND\": \"django.template.backends.django.DjangoTemplates\",\n" +
            "        \"DIRS\": [BASE_DIR / \"templates\"],\n        \"APP_DIRS\": True,\n    },\n]\n",
        "config/urls.py" to "from django.urls import include, path\nfrom shop.views import home\n\nurlpatterns = [\n" +
            "    path(\"\", home, name=\"home\"),\n    path(\"shop/\", include((\"shop.urls\", \"shop\"), namespace=\"store\")),\n]\n",
        "shop/__init__.py" to "",
        "shop/models.py" to "from django.db import models\nclass Product(models.Model):\n    name = models.CharField(max_length=50)\n",
        "shop/views.py" to "from django.shortcuts import render\nfrom django.views.generic import DetailView\nfrom .models import Product\n" +
            "def home(request):\n    products = Product.objects.all()\n    return render(request, \"home.html\", {\"products\": products})\n" +
            "class ProductDetail(DetailView):\n    model = Product\n",
        "shop/urls.py" to "from django.urls import path\nfrom .views import ProductDetail\nurlpatterns = [\n" +
            "    path(\"<int:pk>/\", ProductDetail.as_view(), name=\"product\"),\n]\n",
        "shop/management/commands/restock.py" to "from django.core.management.base import BaseCommand\n" +
            "class Command(BaseCommand):\n    help = \"Restocks\"\n",
        "shop/templates/shop/product_detail.html" to "{% extends \"layout.html\" %}\n",
        "shop/templates/shop/_card.html" to "<div></div>\n",
        "templates/home.html" to "<!-- home -->\n{%- extends 'layout.html' %}\n",
        "templates/layout.html" to "<html>{% include \"shop/_card.html\" %}</html>\n",
    )

    @Test
    fun `site, URL tree and pages of a project on disk`() {
        val dir = tmp.toFile()
        // Creating the parent folders first lets nested paths such as shop/management/commands be
        // written.
        sources.forEach { (path, text) -> File(dir, path).apply { parentFile.mkdirs() }.writeText(text) }
        // Paths are made relative with '/' separators on every OS and then sorted, so the list
        // does not depend on walk order.
        val files = dir.walk().filter { it.isFile }.map { it.relativeTo(dir).invariantSeparatorsPath }.sorted().toList()
        // Returns null, not an exception, for a path that is missing or is a folder.
        val read = { path: String -> File(dir, path).takeIf { it.isFile }?.readText() }

        // single() fails the test unless exactly one site is found.
        val site = DjangoSiteFinder.findSites(files, read).single()
        // The template folder is 'templates' because BASE_DIR goes three parents up from base.py:
        // config/settings, then config, then the project root. The / operator then appends one
        // segment.
        assertEquals(DjangoLayout("config.urls", listOf("templates"), true, emptyList(), emptyList()), site.layout)
        assertEquals(DjangoSettingsModule("config.settings.base", "manage.py", 7), site.project.settingsModule)
        assertEquals("config/settings/base.py", site.project.settingsFile)
        assertEquals(
            listOf(DjangoApp("django.contrib.auth", "config/settings/base.py", 5, false), DjangoApp("shop", "config/settings/base.py", 6, false, "shop")),
            site.project.appsInfo!!.apps,
        )
        assertEquals(listOf(DjangoCommand("restock", "shop", "shop/management/commands/restock.py", 2)), site.project.commands)

        val index = ProjectIndex(files, read)
        // walk() flattens the tree in order: the root pattern, then the include, then the
        // include's child.
        val urls = index.urlConfs().single().second.walk()
        assertEquals(listOf("/", "/shop/", "/shop/<int:pk>/"), urls.map { it.fullPath })
        // The include has no name, so it gives null. Its child is qualified by the namespace
        // 'store', not by the tuple's app name 'shop'.
        assertEquals(listOf("home", null, "store:product"), urls.map { it.qualifiedName })

        val pages = PythonPages(index)
        val product = PagePlace("Product", "shop/models.py", 2, "queried")
        val layout = PagePlace("layout.html", "templates/layout.html", 1, "extended by home.html")
        val card = PagePlace("shop/_card.html", "shop/templates/shop/_card.html", 1, "included by layout.html")
        assertEquals(
            PythonPage(
                "home", listOf(PagePlace("/", "config/urls.py", 5, "home")), listOf(PagePlace("home", "shop/views.py", 4, "view")),
                listOf(PagePlace("home.html", "templates/home.html", 1, "renders"), layout, card), listOf(product), emptyList(),
            ),
            pages.findPage("shop/views.py", 5),
        )
        assertEquals(
            PythonPage(
                "/shop/<int:pk>/", listOf(PagePlace("/shop/<int:pk>/", "shop/urls.py", 4, "store:product")),
                listOf(PagePlace("ProductDetail", "shop/views.py", 7, "view")),
                listOf(
                    PagePlace("shop/product_detail.html", "shop/templates/shop/product_detail.html", 1, "renders"),
                    layout.copy(role = "extended by shop/product_detail.html"), card,
                ),
                listOf(product), emptyList(),
            ),
            pages.findPage("shop/urls.py", 4),
        )
        // A template that no view renders has no URLs and no views. It lists itself with the role
        // 'renders', plus what it includes, and carries one note.
        assertEquals(
            PythonPage(
                "layout.html", emptyList(), emptyList(), listOf(layout.copy(role = "renders"), card), emptyList(),
                listOf("No view of the project names this template; it may be rendered by a name built when the program runs, or only included by other templates."),
            ),
            pages.findPage("templates/layout.html", 1),
        )
    }
}
