package com.altatix.projectmodel.python.page

/** A page of a Python web project: the URLs, views, templates and models behind it. */
data class PythonPage(
    val title: String,
    val urls: List<PagePlace>,
    val views: List<PagePlace>,
    val templates: List<PagePlace>,
    val models: List<PagePlace>,
    val notes: List<String>,
)

/** One thing on a page and where it is written; [role] says how it takes part. */
data class PagePlace(
    val label: String,
    val file: String?,
    val line: Int?,
    val role: String?,
)
