/*
 * Scans a Go source file's syntax tree and collects where errors are declared, wrapped and
 * inspected, returning them as one GoErrorChainReport. If parsing fails, the result is an empty
 * report rather than an exception. Sentinels come from var specs at any depth whose value calls
 * errors.New or fmt.Errorf. Custom types come from top-level methods named Error that return
 * string. Wraps, checks and dropped wraps come from qualified calls to fmt.Errorf, errors.Join,
 * errors.Is and errors.As. Custom types take two passes over the methods, so an Unwrap declared
 * after Error is still seen.
 */
package toolchain

import com.altatix.projectmodel.go.GoErrorChainReport
import com.altatix.projectmodel.go.GoErrorSite

internal object GoErrorChainAnalyzer {
    fun analyze(filePath: String, source: String): GoErrorChainReport {
        // Any exception thrown while parsing is swallowed, and a null tree is handled the same
        // way, so callers still get a report that carries the file path.
        val tree = runCatching { SourceParser.parse("go", source) }.getOrNull() ?: return GoErrorChainReport(
            filePath = filePath,
            sentinels = emptyList(),
            customTypes = emptyList(),
            wraps = emptyList(),
            checks = emptyList(),
            droppedWraps = emptyList(),
        )

        val sentinels = mutableListOf<GoErrorSite>()
        val customTypes = mutableListOf<GoErrorSite>()
        val wraps = mutableListOf<GoErrorSite>()
        val checks = mutableListOf<GoErrorSite>()
        val droppedWraps = mutableListOf<GoErrorSite>()

        // Sentinel errors
        tree.root().descendants().filter { it.isVarSpec() }.forEach { spec ->
            val name = spec.child("name")?.let { tree.text(it) } ?: return@forEach
            val value = spec.child("value")?.let { tree.text(it) } ?: return@forEach
            // Matching is on the initializer's text, so a value such as `wrap(errors.New("x"))`
            // also counts as a sentinel.
            if (value.contains("errors.New(") || value.contains("fmt.Errorf(")) {
                sentinels += GoErrorSite("sentinel", spec.line(), name, value.trim())
            }
        }

        // Custom error types
        val typesWithUnwrap = mutableSetOf<String>()
        // Only direct children of the root are kept, so only top-level method declarations are
        // examined.
        val methods = tree.root().childList().filter { it.type() == "method_declaration" }
        
        // This first pass only gathers receiver types that have an Unwrap method, so the second
        // pass can label Error types whatever order the methods appear in.
        methods.forEach { method ->
            val name = method.child("name")?.let { tree.text(it) } ?: return@forEach
            val receiver = method.child("receiver") ?: return@forEach
            // Methods whose receiver has no type_identifier below it are skipped.
            val typeName = receiver.descendants()
                .firstOrNull { it.type() == "type_identifier" }
                ?.let { tree.text(it) } ?: return@forEach
                
            if (name == "Unwrap") {
                typesWithUnwrap += typeName
            }
        }

        methods.forEach { method ->
            val name = method.child("name")?.let { tree.text(it) }
            if (name == "Error") {
                val result = method.child("result")?.let { tree.text(it) }?.trim()
                // The trimmed result text must be exactly `string`, so a named result such as `(s
                // string)` is not matched.
                if (result == "string") {
                    val receiver = method.child("receiver") ?: return@forEach
                    val typeName = receiver.descendants()
                        .firstOrNull { it.type() == "type_identifier" }
                        ?.let { tree.text(it) } ?: return@forEach
                    
                    // For example, `func (e *MyErr) Error() string` plus `func (e *MyErr) Unwrap()
                    // error` yields one custom_type site for MyErr with the Unwrap message.
                    val msg = if (typesWithUnwrap.contains(typeName)) {
                        "implements error + Unwrap()"
                    } else {
                        "implements error"
                    }
                    customTypes += GoErrorSite("custom_type", method.line(), typeName, msg)
                }
            }
        }

        // Wrap chains, checks and dropped wraps
        tree.root().descendants().filter { it.isCallExpression() }.forEach { call ->
            val fn = call.child("function") ?: return@forEach
            // Only qualified calls like pkg.Func are considered, and the operand is compared as
            // written, so an import alias for fmt or errors is not recognised.
            if (fn.type() != "selector_expression") return@forEach
            
            val operand = fn.child("operand")?.let { tree.text(it) } ?: return@forEach
            val method = fn.child("field")?.let { tree.text(it) } ?: return@forEach
            
            // Keeping only named, non-comment nodes drops the parentheses and commas, so list
            // indices match argument positions; a call with no arguments node gives an empty list.
            val args = call.child("arguments")?.childList()
                ?.filter { it.isNamed() && !it.isComment() } ?: emptyList()
            val line = call.line()

            when ("$operand.$method") {
                "fmt.Errorf" -> {
                    // A format that is not a string literal, such as a variable or a
                    // concatenation, makes unquote return null, and the whole call is skipped.
                    val formatStr = args.firstOrNull()?.unquote(tree) ?: return@forEach
                    val remainingArgs = args.drop(1).map { it.trimmedText(tree) }
                    
                    // %w wins, so a format that contains both %w and %v is recorded only as a
                    // wrap, never as a dropped wrap.
                    if (formatStr.contains("%w")) {
                        wraps += GoErrorSite("wrap", line, "fmt.Errorf(%w)", formatStr)
                    } else if (formatStr.contains("%v") || formatStr.contains("%s")) {
                        // Check if any remaining argument looks like an error
                        val droppedArg = remainingArgs.find { isErrorName(it) }
                        // For example, `fmt.Errorf("load: %v", err)` is recorded here because
                        // `err` passes isErrorName.
                        if (droppedArg != null) {
                            droppedWraps += GoErrorSite(
                                "dropped_wrap",
                                line,
                                "fmt.Errorf",
                                "Formats `$droppedArg` with %v/%s instead of %w — breaks errors.Is / errors.As upstream",
                                true
                            )
                        }
                    }
                }
                "errors.Join" -> {
                    wraps += GoErrorSite("wrap", line, "errors.Join", args.joinToString(", ") { it.trimmedText(tree) })
                }
                "errors.Is" -> {
                    // The target is the second argument; a call with fewer than two arguments is
                    // not recorded.
                    val target = args.getOrNull(1)?.let { tree.text(it) }?.trim().orEmpty()
                    if (target.isNotEmpty()) {
                        checks += GoErrorSite("check_is", line, target, "errors.Is(..., $target)")
                    }
                }
                "errors.As" -> {
                    // The target text is kept verbatim, including a leading `&` such as
                    // `&pathErr`.
                    val target = args.getOrNull(1)?.let { tree.text(it) }?.trim().orEmpty()
                    if (target.isNotEmpty()) {
                        checks += GoErrorSite("check_as", line, target, "errors.As(..., $target)")
                    }
                }
            }
        }

        return GoErrorChainReport(filePath, sentinels, customTypes, wraps, checks, droppedWraps)
    }

    /**
     * Only the outer delimiters are stripped; escape sequences inside interpreted literals stay as
     * written.
     */
    private fun SyntaxNode.unquote(tree: SyntaxTree): String? {
        return when (type()) {
            "interpreted_string_literal" -> tree.text(this).removeSurrounding("\"")
            "raw_string_literal" -> tree.text(this).removeSurrounding("`")
            else -> null
        }
    }

    private fun isErrorName(name: String): Boolean {
        // Stripping the qualifier and a trailing `()` means `e.lastErr` is judged as `lastErr`,
        // and `getError()` as `getError`, which is accepted.
        val cleaned = name.substringAfterLast('.').removeSuffix("()")
        // The last clause accepts camel-case names like errRead but rejects words like `errand`,
        // whose fourth character is lowercase.
        return cleaned == "err" || 
            cleaned.endsWith("Err") || 
            cleaned.endsWith("Error") ||
            (cleaned.startsWith("err") && cleaned.length > 3 && cleaned[3].isUpperCase())
    }

    private fun SyntaxNode.isVarSpec(): Boolean = type() == "var_spec"
    private fun SyntaxNode.isCallExpression(): Boolean = type() == "call_expression"
    private fun SyntaxNode.trimmedText(tree: SyntaxTree): String = tree.text(this).trim()
}
