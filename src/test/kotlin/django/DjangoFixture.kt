/*
 * Gives tests a small Django project held as text in memory. Tests list it with paths and read it
 * with read. Its templates form an include and extends chain. Its views file holds one function
 * view that renders a template and one ListView subclass.
 */
package toolchain

/** The notes' example project F, by workspace-relative path. */
internal object DjangoFixture {
    /**
     * A linked map keeps insertion order, so paths lists files in the order written here. Empty
     * texts stand for blog/__init__.py and blog/apps.py.
     */
    val files: Map<String, String> = linkedMapOf(
        "manage.py" to "import os\nfrom django.core.management import execute_from_command_line\n" +
            "os.environ.setdefault(\"DJANGO_SETTINGS_MODULE\", \"mysite.settings\")\n",
        "mysite/settings.py" to "INSTALLED_APPS = [\"django.contrib.admin\", \"blog.apps.BlogConfig\"]\n" +
            "ROOT_URLCONF = \"mysite.urls\"\nTEMPLATES = [{\"DIRS\": [], \"APP_DIRS\": True}]\n",
        "mysite/urls.py" to "from django.contrib import admin\nfrom django.urls import include, path\n" +
            "urlpatterns = [path(\"admin/\", admin.site.urls), path(\"blog/\", include(\"blog.urls\"))]\n",
        "blog/__init__.py" to "",
        "blog/apps.py" to "",
        "blog/models.py" to "from django.db import models\nclass Post(models.Model):\n" +
            "    title = models.CharField(max_length=200)\n",
        "blog/urls.py" to "from django.urls import path\nfrom . import views\napp_name = \"blog\"\n" +
            "urlpatterns = [path(\"<int:pk>/\", views.detail, name=\"detail\")]\n",
        "blog/views.py" to "from django.shortcuts import get_object_or_404, render\nfrom .models import Post\n" +
            "def detail(request, pk):\n    post = get_object_or_404(Post, pk=pk)\n" +
            "    return render(request, \"blog/detail.html\", {\"post\": post})\n" +
            "class PostList(ListView):\n    model = Post\n",
        "blog/management/commands/seed.py" to "from django.core.management.base import BaseCommand\n" +
            "class Command(BaseCommand):\n    pass\n",
        "blog/templates/base.html" to "{% include \"blog/_nav.html\" %}\n",
        "blog/templates/blog/detail.html" to "{% extends \"base.html\" %}\n",
        "blog/templates/blog/_nav.html" to "<nav></nav>\n",
    )

    /**
     * Each access builds a new list, in the map's insertion order.
     */
    val paths: List<String> get() = files.keys.toList()

    /**
     * Returns null for any path not in the map; tests that need text fall back to an empty string.
     */
    fun read(path: String): String? = files[path]
}
