package toolchain

import com.altatix.projectmodel.python.template.TemplateRef
import com.altatix.projectmodel.python.template.TemplateTarget

/** Finds the templates a template file pulls in through `extends`, `include`, `import` and `from` tags. */
internal object TemplateTagScanner {
    private val tag = Regex("""\{%-?\s*(extends|include|import|from)\s+(?:"([^"\n]+)"|'([^'\n]+)')""")

    /** One ref per tag naming a literal template, in text order; offsets are UTF-8 bytes of the name. */
    fun findTemplateRefs(file: String, text: String): List<TemplateRef> =
        tag.findAll(text).map { match ->
            val name = match.groups[2] ?: match.groups[3]!!
            val kind = if (match.groupValues[1] == "from") "import" else match.groupValues[1]
            val start = text.substring(0, name.range.first).toByteArray(Charsets.UTF_8).size
            TemplateRef(
                TemplateTarget.TEMPLATE,
                name.value,
                kind,
                file,
                start,
                start + name.value.toByteArray(Charsets.UTF_8).size,
                text.substring(0, name.range.first).count { it == '\n' } + 1,
                null,
                null,
            )
        }.toList()
}
