package com.altatix.projectmodel.python.django

/** A Django project found in a workspace; [dir] is its workspace-relative folder, "" at the root. */
data class DjangoSite(
    val dir: String,
    val project: DjangoProject,
    val layout: DjangoLayout?,
) {
    /** The workspace path of a project-relative [file]. */
    fun path(file: String): String = if (dir.isEmpty()) file else "$dir/$file"
}
