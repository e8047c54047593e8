package com.altatix.projectmodel.python.django

/** What the settings say about URLs, templates and static files. */
data class DjangoLayout(
    val rootUrlconf: String?,
    val templates: List<String>,
    val appDirs: Boolean,
    val staticDirs: List<String>,
    val warnings: List<String>,
)
