/*
 * Plain records for what one Gradle build script declares: plugins, dependencies, project
 * dependencies, registered tasks and the Android block, all gathered into a GradleScript.
 */
package com.altatix.projectmodel.gradle

/** One declared dependency of a build script; only the fields that could be read are set. */
data class GradleDependency(
    val configuration: String,
    val line: Int,
    val coordinate: String? = null,
    val version: String? = null,
    val catalogReference: String? = null,
    val projectPath: String? = null,
    val rawArgument: String? = null,
)

/**
 * With isCatalogAlias set, id is the alias text minus a libs.plugins. prefix, e.g.
 * alias(libs.plugins.foo) gives foo.
 */
data class GradlePlugin(val id: String, val line: Int, val isCatalogAlias: Boolean = false)

/**
 * path is set only for a project(":a") path starting with a colon; accessor holds a projects.x
 * accessor with whitespace removed; raw is the whole statement.
 */
data class GradleProjectDep(
    val configuration: String,
    val line: Int,
    val raw: String,
    val path: String? = null,
    val accessor: String? = null,
    val isTest: Boolean = false,
)

/**
 * group and description are null unless assigned a plain string literal.
 */
data class RegisteredTask(val name: String, val group: String?, val description: String?, val line: Int)

/**
 * flavors lists each plain-string flavor name once.
 */
data class GradleAndroid(
    val namespace: String?,
    val applicationId: String?,
    val applicationIdSuffix: String?,
    val productFlavorsLine: Int?,
    val flavors: List<String>,
)

/** The model of one Gradle build script. */
data class GradleScript(
    val plugins: List<GradlePlugin>,
    val subprojectPlugins: List<GradlePlugin>,
    val allprojectPlugins: List<GradlePlugin>,
    val projectDeps: List<GradleProjectDep>,
    val versionLine: Int?,
    val composePluginLine: Int?,
    val applicationLine: Int?,
    val kotlinDsl: Boolean = true,
    val dependencies: List<GradleDependency>,
    val nestedDependencies: List<GradleDependency>,
    val tasks: List<RegisteredTask>,
    val android: GradleAndroid?,
)
