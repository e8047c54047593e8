package toolchain

import com.altatix.projectmodel.Decided
import com.altatix.projectmodel.python.ResolvedPython
import com.altatix.projectmodel.python.task.PythonTask
import java.nio.file.Files

/**
 * Plans the Python packaging tasks: building the wheel and sdist, `maturin develop` for a
 * maturin project, and whatever the registered [TaskProvider]s add.
 */
object PythonTaskPlanner {
    /** The providers whose tasks follow the build tasks. */
    private val providers: List<TaskProvider> = listOf(ReleaseTaskProvider(), BuildTaskProvider())

    /**
     * Build tasks come first and provider tasks after; without a decided build kind only the
     * provider tasks are returned.
     */
    fun tasks(project: PyProject, python: ResolvedPython, args: List<String>): List<PythonTask> {
        // The project's dependencies, resolved once for every provider.
        val deps = DependencyIndex.resolve(project, args)
        // How the project builds, and where that was decided.
        val decided = DecidedProjectLookup.find(project)
        val kind = decided?.value

        val building =
            if (decided != null && kind != null) {
                // Only a maturin project has an extension to develop; it points at the same place
                // the build was decided.
                val develop = developTask(python)
                listOfNotNull(
                    buildTask(kind, decided, python, deps),
                    if (kind is MaturinProject) {
                        develop.copy(file = decided.evidence.file, line = decided.evidence.line)
                    } else {
                        null
                    }
                )
            } else {
                emptyList()
            }

        // Provider tasks follow in list order, release before build, each given the same resolved
        // dependencies.
        return building + providers.flatMap { it.tasks(project, python, deps, args) }
    }

    /**
     * The `package:build` task, running the command the project's build kind knows. A flit
     * project that depends on `flit` builds with `flit build` instead.
     */
    private fun buildTask(
        kind: ProjectKind,
        decided: Decided<ProjectKind>,
        python: ResolvedPython,
        deps: Set<String>
    ): PythonTask {
        // Falls back to a bare `flit` when the run environment has no flit command of its own.
        val command =
            if (kind is FlitProject && DependencyIndex.hasDependency(deps, "flit")) {
                (ToolCommands.lookup(python.run, "flit") ?: listOf("flit")) + "build"
            } else {
                kind.commands(python)
            }
        // The missing `build` module is noted only when the command runs `-m build`.
        val needsBuild = command.windowed(2).any { it == listOf("-m", "build") }
        // A maturin project whose command is not maturin itself still needs maturin to build
        // the wheel.
        val needs =
            kind.needs +
                if (kind is MaturinProject && command.first() != "maturin") {
                    mapOf("maturin" to "builds the wheel")
                } else {
                    emptyMap()
                }
        return PythonTask(
            name = "package:build",
            themeName = "build",
            command = command,
            description = "Builds the wheel and sdist into dist/ (${kind.label})",
            needs = needs,
            notes =
                if (needsBuild) {
                    missingDependencyHint(
                        python,
                        module = "build",
                        dependency = "build",
                        label = "The build package (what `python -m build` is)",
                        deps = deps
                    )
                } else {
                    null
                },
            file = decided.evidence.file,
            line = decided.evidence.line
        )
    }

    /**
     * `maturin develop`, installing the Rust extension into the project's environment. It runs
     * behind the run command's prefix when there is one; otherwise with the environment's own
     * maturin when it has one, pinned to that environment.
     */
    private fun developTask(python: ResolvedPython): PythonTask {
        // Everything before the interpreter, e.g. `[uv, run, python]` gives `[uv, run]`; a
        // one-part run command gives nothing.
        val prefix = python.run.dropLast(1)
        val environment = python.environment

        val needs = mapOf(
            "cargo" to "compiles the Rust extension",
            "maturin" to "builds and installs it"
        )
        val description =
            "Builds the Rust extension into the project's environment, so its imports resolve in " +
                "the editor"

        // A prefix wins over the environment checks below: maturin is always listed as needed and
        // no `VIRTUAL_ENV` is set.
        if (prefix.isNotEmpty()) {
            // `--uv` when the environment is managed by uv.
            val uvArg = if (python.manager.id == "uv") listOf("--uv") else emptyList()
            return PythonTask(
                name = "package:develop",
                themeName = "maturin develop",
                command = prefix + listOf("maturin", "develop") + uvArg,
                description = description,
                needs = needs
            )
        }
        // Without an environment the command is a bare `maturin develop`, with a note on how to
        // create one.
        if (environment == null) {
            val setup = python.sync?.text?.let { "run `$it` first" } ?: "make one first"
            return PythonTask(
                name = "package:develop",
                themeName = "maturin develop",
                command = listOf("maturin", "develop"),
                description = description,
                needs = needs,
                notes = "There is no environment to install the extension into yet: $setup."
            )
        }

        // Only the environment's `bin/maturin` is checked for.
        val maturin = environment.resolve("bin/maturin")
        val hasMaturin = Files.isRegularFile(maturin)
        val command =
            if (hasMaturin) {
                (ToolCommands.lookup(python.run, "maturin") ?: listOf("maturin")) + "develop"
            } else {
                listOf("maturin", "develop")
            }
        return PythonTask(
            name = "package:develop",
            themeName = "maturin develop",
            command = command,
            description = description,
            needs = if (hasMaturin) needs - "maturin" else needs,
            // Pinned to the environment it resolved to, so the extension is installed there
            // whatever environment happens to be active.
            env = mapOf("VIRTUAL_ENV" to environment.toString())
        )
    }

    /**
     * A note explaining how to get [module] into the project's environment. Null when there is
     * no environment, or when the module is already installed in it.
     */
    fun missingDependencyHint(
        python: ResolvedPython,
        module: String,
        dependency: String,
        label: String,
        deps: Set<String>
    ): String? {
        // Looked for in the project's environment, where the task runs.
        val environment = python.environment ?: return null
        // Null when the module is already installed, so nothing is shown.
        if (EnvironmentChecks.isInstalled(environment, module)) return null
        val sync = python.sync?.text

        val where = "the project's environment (${environment.fileName})"
        // Order matters: a declared dependency only needs syncing; otherwise a non-pip manager
        // with a sync command is told to add it; pip, or no sync command, gets a direct pip
        // install.
        return when {
            DependencyIndex.hasDependency(deps, dependency) && sync != null -> {
                "$label is among the project's dependencies but not installed in $where yet: " +
                    "run `$sync`."
            }
            sync != null && python.manager.id != "pip" -> {
                "$label is not in $where: add $dependency to the project's dev dependencies, " +
                    "then run `$sync`."
            }
            else -> {
                "$label is not in $where: install it there with " +
                    "`${python.run.joinToString(" ")} -m pip install $dependency`."
            }
        }
    }
}
