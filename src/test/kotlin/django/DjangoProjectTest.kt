/*
 * Checks how a Django project is found and read. Sites are found by manage.py under a root folder,
 * and the settings module is the one manage.py names. Folders are resolved from path expressions
 * in settings, and INSTALLED_APPS is read along with its additions. projectF is the expected
 * result of loading the fixture, and it is reused when the same files sit under backend/. The
 * negative cases expect null or a note rather than a guess: a manage.py without Django, a settings
 * name built at run time, paths leaving the project, and apps added by a call.
 */
package toolchain

import com.altatix.projectmodel.python.django.DjangoApp
import com.altatix.projectmodel.python.django.DjangoCommand
import com.altatix.projectmodel.python.django.DjangoLayout
import com.altatix.projectmodel.python.django.DjangoProject
import com.altatix.projectmodel.python.django.DjangoSettings
import com.altatix.projectmodel.python.django.DjangoSettingsModule
import com.altatix.projectmodel.python.django.DjangoSite
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class DjangoProjectTest {
    private val projectF = DjangoProject(
        manageFile = "manage.py",
        settingsModule = DjangoSettingsModule("mysite.settings", "manage.py", 3),
        settingsFile = "mysite/settings.py",
        appsInfo = DjangoSettings(
            listOf(
                DjangoApp("django.contrib.admin", "mysite/settings.py", 1, false, null),
                DjangoApp("blog.apps.BlogConfig", "mysite/settings.py", 1, false, "blog"),
            ),
            true, emptyList(), setOf("INSTALLED_APPS", "ROOT_URLCONF", "TEMPLATES"), listOf("mysite/settings.py"),
        ),
        commands = listOf(DjangoCommand("seed", "blog", "blog/management/commands/seed.py", 2)),
        notes = emptyList(),
    )

    @Test
    fun `sites are found by manage py, outside excluded folders`() {
        // Prefixing every key moves the project into backend/. The extra manage.py imports django
        // but sits under node_modules.
        val files = DjangoFixture.files.mapKeys { "backend/${it.key}" } + ("node_modules/x/manage.py" to "import django\n")
        val sites = DjangoSiteFinder.findSites(files.keys.toList()) { files[it] }
        // Only the backend site comes back, so the manage.py under node_modules is skipped even
        // though it imports django.
        assertEquals(listOf(DjangoSite("backend", projectF, DjangoLayout("mysite.urls", emptyList(), true, emptyList(), emptyList()))), sites)
        // path() prefixes a project-relative path with the site's folder.
        assertEquals("backend/mysite/urls.py", sites.single().path("mysite/urls.py"))
    }

    @Test
    fun `a project is loaded from manage py, or not at all`() {
        assertEquals(projectF, DjangoProjectLoader.discoverProject(DjangoFixture.paths, DjangoFixture::read))
        val notDjango = DjangoFixture.files + ("manage.py" to "print(1)\n")
        // A manage.py that never mentions Django makes no project.
        assertNull(DjangoProjectLoader.discoverProject(notDjango.keys.toList()) { notDjango[it] })
        val dynamic = DjangoFixture.files + ("manage.py" to "import django\nos.environ[\"DJANGO_SETTINGS_MODULE\"] = f\"{n}.s\"\n")
        val project = DjangoProjectLoader.discoverProject(dynamic.keys.toList()) { dynamic[it] }!!
        // The project still loads; its settings stay unknown and one note names the file and line.
        assertEquals(
            listOf("DJANGO_SETTINGS_MODULE in manage.py line 2 is not a plain string, so its settings are not known."),
            project.notes,
        )
    }

    @Test
    fun `the settings module is read from setdefault or an environ assignment`() {
        assertEquals(DjangoSettingsModule("mysite.settings", "manage.py", 3), DjangoSettingsModule.parse("manage.py", DjangoFixture.read("manage.py")!!))
        assertEquals(
            DjangoSettingsModule(null, "x.py", 2),
            DjangoSettingsModule.parse("x.py", "import os\nos.environ[\"DJANGO_SETTINGS_MODULE\"] = f\"{n}.s\"\n"),
        )
    }

    @Test
    fun `settings layout resolves pathlib and os path folders`() {
        // BASE_DIR is two parents up from mysite/settings.py, which is the project root. So both
        // os.path.join and the / operator give top-level folders.
        val settings = "from pathlib import Path\nimport os\nBASE_DIR = Path(__file__).resolve().parent.parent\n" +
            "ROOT_URLCONF = \"mysite.urls\"\n" +
            "TEMPLATES = [{\"DIRS\": [os.path.join(BASE_DIR, \"templates\")], \"APP_DIRS\": True}]\n" +
            "STATICFILES_DIRS = [BASE_DIR / \"static\"]\n"
        val files = mapOf("mysite/settings.py" to settings)
        // The static folder is the fourth field; the fifth stays empty.
        assertEquals(
            DjangoLayout("mysite.urls", listOf("templates"), true, listOf("static"), emptyList()),
            SettingsParser(ModulePathResolver(files.keys.toList())) { files[it] }.parse("mysite/settings.py"),
        )
    }

    @Test
    fun `path expressions resolve inside the project only`() {
        // Parses "x = <expression>" and evaluates the right side of the first assignment as if it
        // were written in proj/settings.py. The bindings give values of known variables.
        fun eval(expression: String, bindings: Map<String, String?> = emptyMap()): String? {
            val tree = SourceParser.parse("python", "x = $expression\n")
            val value = tree.root.descendants.first { it.type == "assignment" }.child("right")!!
            return DjangoPathResolver("proj/settings.py", tree, bindings).evaluate(value)
        }
        // __file__ is proj/settings.py, and abspath keeps it project-relative. The first dirname
        // gives proj, the second the project root ''.
        assertEquals("", eval("os.path.dirname(os.path.dirname(os.path.abspath(__file__)))"))
        // The joined path is normalised, so a/../b collapses to b.
        assertEquals("src/b", eval("os.path.join(BASE_DIR, \"a/../b\")", mapOf("BASE_DIR" to "src")))
        assertEquals("templates", eval("BASE_DIR / \"templates\"", mapOf("BASE_DIR" to "")))
        // An absolute path gives null, and so does a path climbing above the project root.
        assertNull(eval("\"/abs\""))
        assertNull(eval("BASE_DIR / \"../..\"", mapOf("BASE_DIR" to "")))
    }

    @Test
    fun `installed apps with conditional and unknown additions`() {
        val text = "INSTALLED_APPS = [\"django.contrib.admin\", \"blog\"]\nif DEBUG:\n" +
            "    INSTALLED_APPS += [\"debug_toolbar\"]\nINSTALLED_APPS += get_extra()\n"
        val files = mapOf("s.py" to text)
        assertEquals(
            DjangoSettings(
                listOf(
                    DjangoApp("django.contrib.admin", "s.py", 1, false),
                    DjangoApp("blog", "s.py", 1, false),
                    DjangoApp("debug_toolbar", "s.py", 3, true),
                ),
                false,
                listOf("INSTALLED_APPS is not all written out as a list (s.py line 4): apps added there are not known."),
                setOf("INSTALLED_APPS"),
                listOf("s.py"),
            ),
            SettingsAppsParser(ModulePathResolver(files.keys.toList())) { files[it] }.readSettings("s.py"),
        )
    }
}
