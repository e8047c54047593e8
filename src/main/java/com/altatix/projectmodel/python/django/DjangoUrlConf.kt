package com.altatix.projectmodel.python.django

/** The URL tree of a project, from its root URLconf. */
data class DjangoUrlConf(
    val rootUrlconfPath: String?,
    val urls: List<DjangoUrl>,
    val warnings: List<String>,
) {
    /** Every entry, each before its children. */
    fun walk(): List<DjangoUrl> = urls.flatMap { listOf(it) + it.walk() }

    private fun DjangoUrl.walk(): List<DjangoUrl> = children.flatMap { listOf(it) + it.walk() }
}

/** One URL pattern, with the patterns an include or a nested list brings in. */
data class DjangoUrl(
    val routeText: String,
    val fullPath: String,
    val isRegex: Boolean,
    val name: String?,
    val namespace: String?,
    val declaredIn: String,
    val line: Int,
    val view: DjangoView?,
    val included: String? = null,
    val children: List<DjangoUrl> = emptyList(),
    val message: String? = null,
    val guarded: Boolean,
) {
    val path: String get() = fullPath
    val file: String get() = declaredIn
    val include: String? get() = included
    val note: String? get() = message

    /** `namespace:name`, the name alone without a namespace, null without a name. */
    val qualifiedName: String?
        get() = name?.let { if (namespace != null) "$namespace:$it" else it }
}

/** The view a pattern calls, with its definition when the project has it. */
data class DjangoView(
    val dottedPath: String,
    val definition: PythonDefinition?,
    val templateName: String? = null,
) {
    val reference: String get() = dottedPath
}
