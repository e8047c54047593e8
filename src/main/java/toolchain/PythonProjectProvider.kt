package toolchain

import com.altatix.projectmodel.Decided
import com.altatix.projectmodel.python.manager.EnvironmentCandidate
import com.altatix.projectmodel.python.manager.PythonSync

/**
 * Optional lookups default to null or an empty list, so a provider overrides only what it
 * supports.
 */
interface PythonProjectProvider {
    val id: String

    val label: String

    /**
     * Defaults to the id unless a provider overrides it.
     */
    val program: String
        get() = id

    /**
     * Returns null unless overridden.
     */
    fun getSourceFiles(): List<String>? = null

    /** Picks the version for [project] as a [Decided] decision. */
    fun selectVersion(project: PyProject): Decided<String>

    /** Finds candidate environments ([EnvironmentCandidate]) for [project]. */
    fun findCandidates(project: PyProject): List<EnvironmentCandidate>

    fun listPackages(project: PyProject): List<String>

    /** Returns the sync for this manager. */
    fun createSync(project: PyProject): PythonSync

    /** Searches [project] for files named [name]; null by default. */
    fun findFiles(project: PyProject, name: String): List<String>? = null

    /** Searches [dir] for files named [name]; null by default. */
    fun findFilesIn(project: PyProject, dir: String, name: String? = null): List<String>? = null

    /** Finds paths matching [pattern] inside [dir]; null by default. */
    fun findMatches(project: PyProject, dir: String, pattern: String?): List<String>? = null

    /** Decisions collected for [project]; empty by default. */
    fun collectDecisions(project: PyProject): List<Decided<Toolchain>> = emptyList()

    /** The command that adds [pkg] to [project]'s development dependencies; null when the manager has none. */
    fun addCommand(project: PyProject, pkg: String): List<String>? = null
}
