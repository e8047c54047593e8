/*
 * Finds the Django layout of a Python project from its relative file paths and a file-reading
 * callback, returning null when the files show no Django project. discoverProject checks that
 * manage.py imports django, takes the settings module from manage.py or from the shallowest
 * asgi.py and wsgi.py files, resolves it to a file and lets SettingsAppsParser read the apps. Each
 * app entry is then mapped to a folder, and management commands are collected with those folders
 * first. Anything that keeps the settings unknown becomes a note rather than an error.
 */
package toolchain

import com.altatix.projectmodel.python.django.DjangoApp
import com.altatix.projectmodel.python.django.DjangoCommand
import com.altatix.projectmodel.python.django.DjangoProject
import com.altatix.projectmodel.python.django.DjangoSettings
import com.altatix.projectmodel.python.django.DjangoSettingsModule

/**
 * Discovers the Django structure of one Python project. All file access
 * goes through callbacks.
 */
object DjangoProjectLoader {
    /**
     * A path with any of these directories, or with a directory starting with a dot, is not user
     * code for isUserCodePath.
     */
    private val ignoredFolders = setOf(
        "venv", "env", "site-packages", "node_modules", "build", "dist",
        "docs", "__pycache__", "tests", "test",
    )

    /**
     * Only a manage.py at the project root counts, since the path must be exactly "manage.py".
     */
    fun discoverProject(files: List<String>, readFile: (String) -> String?): DjangoProject? {
        val manageFile = if ("manage.py" in files) "manage.py" else null
        val manageText = manageFile?.let(readFile)
        // An unreadable manage.py leaves manageText null, so it also counts as not Django and the
        // next check returns null.
        val manageIsDjango = manageText != null &&
            PythonFileInfo.parse(manageText).importedModules.contains("django")
        // A manage.py that does not import django: not a Django project.
        if (manageFile != null && !manageIsDjango) return null

        // The settings module is taken from manage.py first, then from
        // asgi.py or wsgi.py.
        var settings = manageText
            ?.let { DjangoSettingsModule.parse("manage.py", it) }
            ?.takeIf { it.module != null }
        if (settings == null) {
            // At most eight candidates are read, shallowest first, and the first one with a module
            // wins.
            settings = findWsgiAsgiFiles(files).asSequence().take(8)
                .mapNotNull { readSettingsModule(readFile, it) }
                .firstOrNull { it.module != null }
        }
        // manage.py's result is kept even with a null module, so the note below can cite its file
        // and line.
        if (settings == null) {
            settings = manageText?.let { DjangoSettingsModule.parse("manage.py", it) }
        }
        // No manage.py and no settings anywhere: no Django project here.
        if (manageFile == null && settings == null) return null

        val resolver = ModulePathResolver(files)
        val notes = mutableListOf<String>()

        val settingsModule = settings?.module
        val settingsFile = settingsModule?.let(resolver::resolveModule)
        // At most one note is added, and settingsFile is null in each of these cases.
        if (settings == null) {
            notes += "No DJANGO_SETTINGS_MODULE is set in manage.py, asgi.py or wsgi.py, " +
                "so its settings are not known."
        } else if (settingsModule == null) {
            notes += "DJANGO_SETTINGS_MODULE in ${settings.file} line ${settings.line} " +
                "is not a plain string, so its settings are not known."
        } else if (settingsFile == null) {
            notes += "The settings module $settingsModule is not a file of this project."
        }

        // appsInfo is null whenever the settings file could not be resolved.
        val appsInfo = settingsFile?.let { SettingsAppsParser(resolver, readFile).readSettings(it) }

        // Each app's folder is resolved from its entry.
        val apps = (appsInfo?.apps ?: emptyList()).map { app ->
            app.copy(folder = resolveModuleFolder(resolver, app.entry))
        }
        val projectInfo = appsInfo?.copy(apps = apps)
        // The settings parser's notes come after the ones added above.
        appsInfo?.notes?.let(notes::addAll)

        val appFolders = apps.mapNotNull { it.folder }.distinct()
        // Folders outside the app list are searched too when there is no app list or it is not
        // complete.
        val commands = collectCommands(files, readFile, appFolders, includeExtra = !(appsInfo?.complete ?: false))
        return DjangoProject(
            manageFile = manageFile,
            settingsModule = settings,
            settingsFile = settingsFile,
            appsInfo = projectInfo,
            commands = commands,
            notes = notes,
        )
    }

    /**
     * wsgi.py and asgi.py at most three levels deep, outside tests and the
     * like, shallowest first.
     */
    private fun findWsgiAsgiFiles(files: List<String>): List<String> =
        files.filter {
            // maxDepth counts directories: "a/b/c/wsgi.py" passes, "a/b/c/d/wsgi.py" does not.
            it.substringAfterLast('/') in setOf("asgi.py", "wsgi.py") && isUserCodePath(it, maxDepth = 3)
        }.sortedWith(compareBy({ it.depth() }, { it }))

    private fun isUserCodePath(path: String, maxDepth: Int): Boolean {
        // dropLast(1) removes the file name, so a root-level file has no directories and passes.
        val directories = path.split('/').dropLast(1)
        return directories.size <= maxDepth &&
            directories.all { it !in ignoredFolders && !it.startsWith(".") }
    }

    /**
     * The folder a Django app keeps its own files in, or null when the
     * entry is not found in the project.
     */
    private fun resolveModuleFolder(resolver: ModulePathResolver, module: String): String? {
        // For an entry such as "shop.apps.ShopConfig", no package matches. "shop.apps" is then
        // tried as a package and as a module, and a module path "shop/apps.py" gives the folder
        // "shop".
        resolver.resolvePackage(module)?.let { return it }
        val parent = module.substringBeforeLast('.', missingDelimiterValue = "")
        // A one-part entry that is not a package has no parent to fall back on.
        if (parent.isEmpty()) return null
        // The entry may name something inside the app: try its parent package.
        resolver.resolvePackage(parent)?.let { return it }
        // ...or the parent is a module: use the folder it is in.
        return resolver.resolveModule(parent)?.substringBeforeLast('/', "")?.ifEmpty { null }
    }

    private fun collectCommands(
        files: List<String>,
        readFile: (String) -> String?,
        appFolders: List<String>,
        includeExtra: Boolean,
    ): List<DjangoCommand> {
        val commandsByFolder = linkedMapOf<String, MutableList<String>>()
        for (file in files.sorted()) {
            val segments = file.split('/')
            // A command path needs at least an app folder, "management", "commands" and the file,
            // as in "shop/management/commands/load.py".
            if (segments.size < 4) continue
            val management = segments[segments.size - 3]
            if (management != "management" || segments[segments.size - 2] != "commands") continue
            val fileName = segments.last()
            // Files such as __init__.py are skipped by the underscore check.
            if (!fileName.endsWith(".py") || fileName.startsWith("_")) continue
            val folder = segments.dropLast(3).joinToString("/")
            // A placeholder file name is appended so that every directory of the folder itself is
            // checked.
            if (!isUserCodePath("$folder/x", maxDepth = 4)) continue
            commandsByFolder.getOrPut(folder) { mutableListOf() }.add(file)
        }

        // Commands of the known apps come first. Only when the app list is
        // not complete do the other folders follow.
        val orderedFolders = appFolders.filter { it in commandsByFolder } +
            if (includeExtra) commandsByFolder.keys.filter { it !in appFolders } else emptyList()

        val result = mutableListOf<DjangoCommand>()
        // The budget counts every file tried, including unreadable ones and those without a
        // command class. After 40 files, the 41st ends the search.
        var budget = 40
        for (folder in orderedFolders) {
            for (file in commandsByFolder.getValue(folder)) {
                if (budget-- <= 0) return result
                val text = readFile(file) ?: continue
                val line = findCommandLine(text) ?: continue
                // The command name is the file name without ".py", so load.py gives "load".
                result += DjangoCommand(file.substringAfterLast('/').removeSuffix(".py"), folder, file, line)
            }
        }
        return result
    }

    private fun findCommandLine(source: String): Int? {
        // This cheap text check avoids parsing files that cannot hold the class.
        if (!source.contains("Command")) return null
        // A parse failure yields null instead of an exception.
        val tree = runCatching { SourceParser.parse("python", source) }.getOrNull() ?: return null
        // Only top-level statements are examined, and the line of the first matching class is
        // returned.
        return tree.root().children().firstNotNullOfOrNull { top ->
            val classNode = if (top.nodeType == "decorated_definition") top.child("definition") else top
            classNode?.takeIf {
                it.nodeType == "class_definition" &&
                    it.child("name")?.let(tree::nodeText) == "Command" &&
                    inheritsCommand(tree, it)
            }?.lineNumber()
        }
    }

    private fun inheritsCommand(tree: SyntaxTree, classNode: SyntaxNode): Boolean =
        classNode.child("superclasses")?.let(PythonNodes::argumentNodes)?.any { base ->
            val name = when (base.nodeType) {
                "identifier" -> tree.nodeText(base)
                "attribute" -> base.child("attribute")?.let(tree::nodeText)
                else -> null
            }
            // Only the last name segment is compared, so both BaseCommand and base.BaseCommand
            // match.
            name != null && name.endsWith("Command")
        } == true

    private fun readSettingsModule(readFile: (String) -> String?, path: String): DjangoSettingsModule? {
        val text = readFile(path) ?: return null
        return DjangoSettingsModule.parse(path, text)
    }

    /**
     * Depth is the number of slashes, which orders shallower paths before deeper ones.
     */
    private fun String.depth(): Int = count { it == '/' }
}
