package toolchain

import com.altatix.projectmodel.ruby.RakeTask

/** Rakefile tasks via SourceParser; the scan walks the Ruby AST, so it skips comments, strings,
 *  and heredocs and can't misfire on text inside them. Handles `desc`-annotated tasks, namespaces,
 *  `task` / `multitask` declarations, the `Rake::TestTask` / `RSpec::Core::RakeTask` bundled-task
 *  shapes, and the bundler gem tasks.
 *  Task-like calls behind Ruby conditionals are included because a Rakefile may choose what to load
 *  at runtime.
 */
internal object RakeTaskParser {
    fun parse(source: String): List<RakeTask> {
        // A parse failure gives an empty list instead of throwing.
        val tree = runCatching { SourceParser.parse("ruby", source) }.getOrNull() ?: return emptyList()
        val reader = RubyAstReader(tree)
        val out = ArrayList<RakeTask>()
        // The top level has no namespace, so the prefix starts empty.
        collectTasks(reader, out, tree.root().children().filter { it.isNamed() && !it.isMissing() }, prefix = "")
        // First occurrence wins, so a duplicate name keeps the line and description it was first
        // seen with.
        return out.distinctBy { it.name }
    }

    /** Maps a bundled-task receiver to the `rake <x>` command. */
    private val RAKE_TASK_CLASSES: Map<String, String> = mapOf(
        "RSpec::Core::RakeTask" to "spec",
        "Rake::TestTask" to "test",
        "RuboCop::RakeTask" to "rubocop",
        "YARD::Rake::YardocTask" to "yard",
    )

    /** The conventional task name for a `.new` call on a known task class; null otherwise. */
    private fun taskNameForReceiver(node: SyntaxNode, reader: RubyAstReader): String? {
        // Only the receiver's exact source text is matched, so `::Rake::TestTask` is not
        // recognised.
        val receiver = node.child("receiver") ?: return null
        val receiverText = reader.textOf(receiver)
        return RAKE_TASK_CLASSES[receiverText]
    }

    /** Tasks added by `require "bundler/gem_tasks"`, with their descriptions. */
    private val GEM_TASKS = listOf(
        "build" to "Builds the gem into pkg/",
        "install" to "Builds and installs the gem",
        "release" to "Tags the version and pushes the gem",
    )

    private fun collectTasks(
        reader: RubyAstReader,
        out: ArrayList<RakeTask>,
        stmts: List<SyntaxNode>,
        prefix: String,
    ) {
        var pendingDesc: String? = null
        for (stmt in stmts) {
            if (stmt.nodeType() == "comment") continue
            val args = reader.argumentNodes(stmt)
            val callName = reader.methodName(stmt)
            val firstArg = args.firstOrNull()
            when {
                callName == "desc" -> {
                    // The description applies to the next statement, so it is not reset here.
                    pendingDesc = firstArg?.let { reader.stringValue(it) }
                    // continue skips the reset at the end of the loop, so the description reaches
                    // the next statement.
                    continue
                }

                callName == "new" && taskNameForReceiver(stmt, reader) != null -> {
                    val taskName = taskNameForReceiver(stmt, reader)!!
                    // An explicit first argument names the task; otherwise the class's
                    // conventional `rake <x>` command is used.
                    val explicitName = firstArg?.let { reader.literalValue(it) } ?: taskName
                    // prefix carries the enclosing namespaces, e.g. an RSpec task inside namespace
                    // :db gives db:spec.
                    out += RakeTask(name = prefix + explicitName, description = pendingDesc, line = stmt.line)
                }

                callName == "require" -> {
                    // `require "bundler/gem_tasks"` brings in the gem tasks.
                    if (firstArg?.let { reader.stringValue(it) } == "bundler/gem_tasks") {
                        // Gem tasks ignore prefix and pendingDesc, and always use these fixed
                        // names and descriptions.
                        GEM_TASKS.forEach { (name, description) ->
                            out += RakeTask(name = name, description = description, line = stmt.line)
                        }
                    }
                }

                // A namespace with a non-literal name is skipped along with every task inside it.
                callName == "namespace" &&
                    firstArg?.let { reader.literalValue(it) } != null -> {
                    val ns = firstArg.let { reader.literalValue(it) }!!
                    // Namespaces stack, e.g. :db then :migrate gives the prefix db:migrate:.
                    collectTasks(reader, out, reader.blockBody(stmt), prefix = "$prefix$ns:")
                }

                // `task default: [:spec]` passes a pair, so its key names the task: default.
                callName == "multitask" || callName == "task" -> {
                    // `task(:name)`, `task "name"`, and `multitask(a: [:dep])`: a literal first
                    // argument or the key of a hash pair is the task name.
                    val name = (firstArg?.let { reader.literalValue(it) })
                        ?: (firstArg?.takeIf { it.nodeType() == "pair" }?.child("key")
                            ?.let { reader.literalValue(it) })
                    // A task whose name is not a literal, e.g. task some_var, is skipped.
                    if (name != null) {
                        out += RakeTask(name = prefix + name, description = pendingDesc, line = stmt.line)
                    }
                }
            }
            // Branches are scanned with the current prefix, and rescue clauses are left out.
            // pendingDesc is not passed down, so a desc inside a branch only applies within that
            // branch.
            when (stmt.nodeType()) {
                // Real task declarations can be nested inside Ruby control flow; include both
                // `begin ... end` and `if/unless/elsif/else` branches because a Rakefile may choose which load path to
                // exercise at runtime.
                "begin" -> collectTasks(
                    reader,
                    out,
                    stmt.children()
                        .filter { it.isNamed() && !it.isMissing() && it.nodeType() != "rescue" },
                    prefix
                )

                "if", "unless", "elsif" -> stmt.children().forEach { branch ->
                    when (branch.nodeType()) {
                        "then", "else" -> collectTasks(
                            reader,
                            out,
                            branch.children().filter { it.isNamed() && !it.isMissing() },
                            prefix
                        )

                        "elsif" -> collectTasks(reader, out, listOf(branch), prefix)
                    }
                }
            }
            // Every statement except desc clears the pending description, so a desc describes only
            // the statement right after it.
            pendingDesc = null
        }
    }
}
