/*
 * Records for Scala builds: a dependency shared by Mill modules and sbt projects, each of which
 * keeps its libraries, links to other modules or projects and the line declaring it.
 */
package com.altatix.projectmodel.scala

data class ScalaDependency(
    val group: String,
    val artifact: String,
    val version: String?,
    val cross: Boolean,
    val configuration: String?,
    val line: Int,
)

data class MillModule(
    val name: String,
    val scalaVersion: String?,
    val dependencies: List<ScalaDependency>,
    val moduleDeps: List<String>,
    val isTestModule: Boolean,
    val line: Int,
)

/**
 * line is nullable, so a project with no declaring line, such as root(), can exist.
 */
data class SbtProject(
    val id: String,
    val dir: String,
    val name: String?,
    val scalaVersion: String?,
    val libraries: List<ScalaDependency>,
    val dependsOn: List<String>,
    val aggregates: List<String>,
    val line: Int?,
) {
    /**
     * root() has id "root", an empty dir, no name or version, no libraries, dependsOn or
     * aggregates, and no line.
     */
    companion object {
        /** The build's root project before any setting is read. */
        fun root(): SbtProject = SbtProject("root", "", null, null, emptyList(), emptyList(), emptyList(), null)
    }
}
