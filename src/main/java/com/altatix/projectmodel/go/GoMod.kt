/*
 * Turns go.mod or go.work text into a flat list of Directive records once, at construction, from
 * the parse tree's rule names. Each "_directive" node yields one record per "_spec" child, or one
 * record from its own tokens. Words are unquoted, the first attached comment is kept raw, and the
 * lookups only filter that list by verb.
 */
package com.altatix.projectmodel.go

import toolchain.SourceParser

/** A parsed go.mod; [work] selects the go.work grammar. */
class GoMod(text: String, work: Boolean = false) {

    data class Directive(
        val verb: String,
        val words: List<String>,
        val line: Int,
        val comment: String? = null,
    ) {
        /**
         * Checks the first word of the comment after "//" is stripped: "// indirect; test" gives
         * "indirect", so true, while "// not indirect" is false.
         */
        val indirect get() = comment?.removePrefix("//")?.trim()?.split(' ', '\t', ';')?.firstOrNull() == "indirect"
    }

    /**
     * Strips one pair of matching double quotes or backticks; a lone quote character or mismatched
     * ends come back unchanged.
     */
    private fun unquote(s: String) = when {
        s.length >= 2 && s.startsWith("\"") && s.endsWith("\"") -> s.substring(1, s.length - 1)
        s.length >= 2 && s.startsWith("`") && s.endsWith("`") -> s.substring(1, s.length - 1)
        else -> s
    }

    // Any parse failure leaves the file with no directives.
    private val directives: List<Directive> = runCatching {
        val tree = SourceParser.parse(if (work) "gowork" else "gomod", text)
        tree.root().children()
            .filter { it.ruleName().endsWith("_directive") }
            .flatMap { directive ->
                val verb = directive.ruleName().removeSuffix("_directive")
                // Each spec becomes its own Directive carrying the spec's line, not the
                // directive's.
                val specs = directive.children().filter { it.ruleName().endsWith("_spec") }
                if (specs.isEmpty()) {
                    // No _spec wrapper: the directive's own non-comment children are its words;
                    // a directive without any is skipped.
                    val toks = directive.children().filter { !it.isComment }
                    if (toks.isEmpty()) emptyList() else listOf(
                        Directive(verb, toks.map { unquote(tree.textOf(it)) },
                            directive.line(),
                            directive.children().firstOrNull { it.isComment }?.let { tree.textOf(it) })
                    )
                } else specs.map { spec ->
                    val args = spec.children().filter { !it.isComment }
                    // For replace args a, v1, b, v2 with paths at 0 and 2, "=>" is inserted at
                    // index 2, giving [a, v1, =>, b, v2].
                    val words = args.map { unquote(tree.textOf(it)) }.toMutableList()
                    // a replace spec gets "=>" in front of its second path
                    if (verb == "replace") args.mapIndexedNotNull { i, a ->
                        if (a.ruleName() == "module_path" || a.ruleName() == "file_path") i else null
                    }.getOrNull(1)?.let { words.add(it, "=>") }
                    Directive(
                        verb,
                        words,
                        spec.line(),
                        spec.children().firstOrNull { it.isComment }?.let { tree.textOf(it) })
                }
            }
    }.getOrElse { emptyList() }

    /**
     * Null when there is no module directive, including after a parse failure.
     */
    fun getModulePath(): String? =
        directives.firstOrNull { it.verb == "module" }?.words?.firstOrNull()

    fun getDirectivesByVerb(verb: String): List<Directive> =
        directives.filter { it.verb == verb }
}
