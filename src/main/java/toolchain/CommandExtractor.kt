package toolchain

import com.altatix.projectmodel.ShellWord
import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.yaml.YAMLMapper

internal object CommandExtractor {

    // Node kinds marking dynamic content (variable/command/arithmetic/process expansion).
    // A shell word carrying any of these cannot be resolved statically.
    private val expansionTypes = setOf(
        "expansion",
        "simple_expansion",
        "command_substitution",
        "process_substitution",
        "arithmetic_expansion"
    )

    private val yamlMapper = YAMLMapper()

    fun parseBashCommands(script: String): List<List<String>> {
        // Any parser failure yields an empty list rather than an exception.
        val tree = runCatching { SourceParser.parse("bash", script) }.getOrNull()
            ?: return emptyList()
        val commands = mutableListOf<List<String>>()
        // Only direct children of the root are examined, so commands nested inside pipelines,
        // lists, subshells or control structures are not collected.
        tree.root().childSequence()
            .filter { it.isCommandNode() }
            .forEach { node ->
                val words = tree.commandWords(node) ?: return@forEach
                commands.add(words)
            }
        return commands
    }

    // Parse exactly one shell command and return its words, or null when the line is anything
    // else: a pipeline, a redirect, a subshell or an assignment prefix.
    fun parseSimpleCommand(line: String): List<ShellWord>? {
        val tree = runCatching { SourceParser.parse("bash", line) }.getOrNull() ?: return null
        // A tree holding any error node is rejected even when most of it parsed.
        if (tree.hasError()) return null
        // Extra nodes such as comments are ignored; zero or several remaining statements give
        // null.
        val command = tree.root().childList().filterNot { it.isExtra }.singleOrNull()
            ?: return null
        if (command.kind != "command") return null
        // Any child outside the name and argument fields, such as a redirect or an assignment,
        // disqualifies the line.
        if (command.childList().any { it.fieldName != "name" && it.fieldName != "argument" }) {
            return null
        }
        // Comparing to the source catches text that no named child covers.
        if (tree.text(command).trim() != line.trim()) return null
        val name = command.child("name") ?: return null
        // Unlike commandWords, a command_name with no child gives null here instead of falling
        // back to the wrapper.
        val cmd = name.takeIf { it.kind != "command_name" } ?: name.firstChild() ?: return null
        val words = listOf(cmd) + command.childrenNamed("argument")
        return words.map { tree.toShellWord(it) }
    }

    fun extractFromFile(relPath: String, pathUtils: PathUtils): List<List<String>> {
        val basename = relPath.substringAfterLast('/')
        return when {
            basename.endsWith(".sh") ->
                (pathUtils as ContentLoader).read(relPath)?.let { parseBashCommands(it) }
                    ?: emptyList()

            basename in MakefileParser.knownFileNames() -> {
                MakefileParser.parseTargets(relPath, pathUtils).flatMap { target ->
                    target.recipe.flatMap { line ->
                        // Strip make-only recipe prefixes (@ suppress echo, - ignore errors, + always
                        // run) and leading whitespace before parsing.
                        val stripped = line.trimStart('@', '-', '+', ' ', '\t')
                        parseBashCommands(stripped)
                    }
                }
            }

            // Matches Dockerfile, Dockerfile.dev and app.Dockerfile; because of branch order, a
            // name ending in .sh or a known Makefile name never reaches this test.
            basename.startsWith("Dockerfile") ||
                basename.endsWith(".Dockerfile") ||
                basename.endsWith(".dockerfile") -> {
                val content = (pathUtils as ContentLoader).read(relPath) ?: return emptyList()
                parseDockerfile(content).flatMap { parseBashCommands(it) }
            }

            // relPath must be repository-relative and '/'-separated for this prefix to match;
            // files in subdirectories under it also qualify.
            relPath.startsWith(".github/workflows/") &&
                (basename.endsWith(".yml") || basename.endsWith(".yaml")) -> {
                val content = (pathUtils as ContentLoader).read(relPath) ?: return emptyList()
                parseWorkflowYaml(content).flatMap { parseBashCommands(it) }
            }

            else -> emptyList()
        }
    }

    // Returns the shell-form body of every RUN instruction. Exec-form RUNs and other
    // instructions are excluded.
    private fun parseDockerfile(content: String): List<String> {
        val tree = runCatching { SourceParser.parse("dockerfile", content) }.getOrNull()
            ?: return emptyList()
        return tree.root().childSequence().filter { it.isRunInstruction() }
            .mapNotNull { it.shellCommandText(tree) }
            .toList()
    }

    // Returns every `run:` step body in a GitHub Actions workflow, wherever it lives in the
    // parsed YAML tree. Only string values under a `run` key are collected.
    private fun parseWorkflowYaml(content: String): List<String> {
        val root = runCatching { yamlMapper.readTree(content) }.getOrNull() ?: return emptyList()
        val out = mutableListOf<String>()
        collectRunScripts(out, root)
        return out
    }

    // Returns the shell text of a RUN instruction, or null when it has no shell_command child.
    private fun SyntaxNode.shellCommandText(tree: SyntaxTree): String? =
        findChild("shell_command")?.let { tree.text(it) }

    // Unquote a command word: single quotes are stripped verbatim (no escape processing),
    // double quotes are stripped when the string holds no expansion, other forms pass through.
    private fun SyntaxTree.unquoteText(node: SyntaxNode): String {
        val text = text(node).trim()
        return when {
            // removeSurrounding strips only when the quote is at both ends, so an unterminated
            // string keeps its quote.
            node.kind == "raw_string" -> text.removeSurrounding("'")
            node.kind == "string" && node.childSequence().none { it.kind in expansionTypes } ->
                text.removeSurrounding("\"")
            else -> text
        }
    }

    // A word has a literal value only when it holds no expansion at any depth; a double-quoted
    // string must also contain no escape, and a bare word or number only plain characters.
    private fun SyntaxTree.toShellWord(node: SyntaxNode): ShellWord {
        val text = text(node)
        val isDynamic = node.descendants().any { it.kind in expansionTypes }
        val literal = when {
            isDynamic -> null
            node.kind == "raw_string" -> text.removeSurrounding("'")
            // Escapes are not processed, so any backslash leaves the word without a literal value.
            node.kind == "string" -> text.removeSurrounding("\"").takeIf { '\\' !in it }
            node.kind == "word" || node.kind == "number" -> {
                // Empty text or any other character, such as '*' or '~', gives no literal;
                // "--out=a/b.txt" stays literal.
                text.takeIf { it.isNotEmpty() && it.all { c -> c.isLetterOrDigit() || c in "_./:=@+,%-" } }
            }
            else -> null
        }
        return ShellWord(text = text, value = literal, isDynamic = isDynamic)
    }

    // Recursively walks the parsed YAML tree and collects every string value under a `run` key.
    private fun collectRunScripts(out: MutableList<String>, node: JsonNode) {
        when {
            node.isObject ->
                node.properties().forEach { (key, value) ->
                    if (key == "run" && value.isString) {
                        out.add(value.asString())
                    } else {
                        collectRunScripts(out, value)
                    }
                }
            node.isArray -> node.values().forEach { collectRunScripts(out, it) }
            else -> Unit
        }
    }

    private fun SyntaxNode.isCommandNode(): Boolean =
        this.kind == "command"

    private fun SyntaxNode.isRunInstruction(): Boolean =
        this.kind == "run_instruction"

    // A `name` field of kind command_name wraps the word and is unwrapped to its first child.
    // Returns [cmd, ...args], or null when the name field is absent.
    private fun SyntaxTree.commandWords(node: SyntaxNode): List<String>? {
        val nameNode = node.child("name") ?: return null
        // Falls back to the name node itself when command_name has no child, so a named command is
        // never dropped here.
        val cmdNode = nameNode.takeIf { it.kind != "command_name" } ?: nameNode.firstChild() ?: nameNode
        val args = node.childrenNamed("argument").map { unquoteText(it) }
        return listOf(unquoteText(cmdNode)) + args
    }
}
