package com.altatix.projectmodel.python.template

/** What a reference names: a template file or a URL pattern's name. */
enum class TemplateTarget { TEMPLATE, URL_NAME }

/**
 * A reference to a template or URL name in a file: [start]/[end] are the byte offsets of the
 * name, [container] and [containerLine] the definition it sits in.
 */
data class TemplateRef(
    val target: TemplateTarget,
    val name: String,
    val kind: String,
    val file: String,
    val start: Int,
    val end: Int,
    val line: Int,
    val container: String?,
    val containerLine: Int?,
    val implicit: Boolean = false,
)
