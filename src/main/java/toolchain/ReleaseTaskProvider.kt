package toolchain

import com.altatix.projectmodel.python.ResolvedPython
import com.altatix.projectmodel.python.task.PythonTask

/** Publishing the built distributions, for a project that depends on twine. */
class ReleaseTaskProvider : TaskProvider {
    override fun tasks(project: PyProject, python: ResolvedPython, deps: Set<String>, args: List<String>): List<PythonTask> =
        if (DependencyIndex.hasDependency(deps, "twine")) {
            // twine expands the glob itself.
            listOf(
                PythonTask(
                    name = "package:publish",
                    themeName = "publish",
                    command = python.run + listOf("-m", "twine", "upload", "dist/*"),
                    description = "Uploads dist/ to the package index",
                    needs = emptyMap()
                )
            )
        } else {
            // Without a twine dependency there is nothing to upload with, so the plan gains no
            // task.
            emptyList()
        }
}
