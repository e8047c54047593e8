/*
 * Walks the syntax tree of a parsed Gradle build script and collects what it declares into one
 * GradleScript: plugins, registered tasks, main-class and nativeDistributions lines, dependencies,
 * project dependencies and Android settings. parse first takes the root's top-level command
 * statements, then hands subsets of them to private extractors. All extractors read node text
 * through the shared ParsedSource. They match nodes by type strings such as "command", "unit",
 * "func", "block" and "arg_block" and by call names, so only statements in the tested shapes are
 * recognised. Nothing is cached, so each parse call walks the tree again.
 */
package toolchain

import com.altatix.projectmodel.gradle.GradleAndroid
import com.altatix.projectmodel.gradle.GradlePlugin
import com.altatix.projectmodel.gradle.GradleProjectDep
import com.altatix.projectmodel.gradle.GradleScript
import com.altatix.projectmodel.gradle.RegisteredTask

class GradleScriptParser(private val source: ParsedSource) {

  fun parse(): GradleScript {
    val topLevel = blocks(source.root())
    // Entries from plugins blocks come first in the list, followed by plugins applied by top-level
    // apply statements.
    val plugins =
      topLevel
        .filter { blockName(it) == "plugins" }
        .flatMap { it.blockStatements() }
        .mapNotNull(::pluginFrom)
        .plus(topLevel.mapNotNull(::applyPlugin))
    // Kept as a set because containsNoneOf tests descendants against it once per root child.
    val scriptBlocks = topLevel.filter { GradleNames.scriptBlockNames.contains(blockName(it)) }.toSet()
    // Root children that contain any script block are dropped, so registrations nested inside
    // those blocks are not reported. distinctBy keeps only the first registration of each name.
    val tasks = source.root().children().filter { scriptBlocks.containsNoneOf(it) }.flatMap(::tasksFrom).distinctBy { it.name }
    val applicationBlock = topLevel.firstOrNull { blockName(it) == "application" }
    // Takes the first matching identifier at any depth in the application block. Without one, it
    // falls back to a top-level statement that has no block of its own.
    val mainClassLine =
      applicationBlock?.descendants()?.firstOrNull { it.type == "identifier" && nodeText(it) in GradleNames.appConfigNames }?.line
        ?: topLevel.firstOrNull { it.child("block") == null && callName(it.namedChildren.firstOrNull()) in GradleNames.appConfigNames }?.line
    val nativeDistributionsLine =
      source.root().descendants().firstOrNull { it.type == "identifier" && nodeText(it) == "nativeDistributions" }?.line
    val topDependencies = topLevel.filter { blockName(it) == "dependencies" }.flatMap { it.blockStatements() }.mapNotNull { GradleDependencyExtractor.dependencyFromUnit(source, it) }
    // Only dependencies blocks that are direct statements of a script block are read; deeper
    // nesting is not searched.
    val nestedDependencies = scriptBlocks.flatMap { it.blockStatements() }.filter { blockName(it) == "dependencies" }.flatMap { it.blockStatements() }.mapNotNull { GradleDependencyExtractor.dependencyFromUnit(source, it) }
    val subprojects = topLevel.pluginsInBlocks("subprojects")
    val allprojects = topLevel.pluginsInBlocks("allprojects")
    val projects = projectDeps()
    val android = androidConfig(topLevel.filter { blockName(it) == "android" })
    // Arguments are positional, so their order must follow GradleScript's parameter order.
    return GradleScript(plugins, subprojects, allprojects, projects, mainClassLine, nativeDistributionsLine, applicationBlock?.line, false, topDependencies, nestedDependencies, tasks, android)
  }

  private fun androidConfig(nodes: List<SyntaxNode>): GradleAndroid? {
    // Returns null only when the script has no android block, which lets callers tell an absent
    // block from an empty one.
    if (nodes.isEmpty()) return null
    // Flattens every descendant of every android block, so each setting is the first match in
    // descendants() order at any depth.
    val statements = nodes.flatMap { it.descendants().toList() }
    val namespace = statements.firstNotNullOfOrNull { namedString(it, "namespace") }
    val applicationId = statements.firstNotNullOfOrNull { namedString(it, "applicationId") }
    // For example, applicationIdSuffix = ".debug" inside buildTypes { debug { } } gives ".debug".
    // Only direct statements of the debug block are searched.
    val applicationIdSuffix = statements.filter(::isDebugBuildType).flatMap { it.blockStatements() }.firstNotNullOfOrNull { namedString(it, "applicationIdSuffix") }
    val flavorsLine = statements.firstOrNull { it.type == "identifier" && nodeText(it) == "productFlavors" }?.line
    val flavors = statements.filter { it.blockNamed("productFlavors") }.flatMap { it.blockStatements() }.mapNotNull { flavorName(it) }.distinct()
    return GradleAndroid(namespace, applicationId, applicationIdSuffix, flavorsLine, flavors)
  }

  private fun isDebugBuildType(node: SyntaxNode): Boolean = node.isCommand && node.ancestors().any { it.blockNamed("buildTypes") } && buildTypeIsDebug(node)

  private fun buildTypeIsDebug(node: SyntaxNode): Boolean {
    // Matches both debug { } and lookups such as getByName("debug") { }, whose string argument is
    // read through argBlockOf.
    val name = blockName(node); return name == "debug" || (name in lookupNames && stringLiteral(node.argBlockOf()) == "debug")
  }

  /**
   * For create("free") { } the flavor is "free", and for paid { } it is "paid". A creation call
   * without a plain literal yields null and the flavor is dropped.
   */
  private fun flavorName(flavor: SyntaxNode): String? = blockName(flavor)?.let { if (it in creationNames) stringLiteral(flavor.argBlockOf()) else it }
  private fun pluginFrom(node: SyntaxNode): GradlePlugin? {
    val children = node.namedChildren
    val first = children.firstOrNull() ?: return null
    // Skips declarations such as id("x") apply false, which name a plugin without applying it.
    if (children.any { callName(it) == "apply" } && nodeText(children.last()).trim() == "false") return null
    val func = first.child("func")
    // For id, the name comes from the call's argument block or from the second child, as in id
    // "x". An alias keeps its accessor text without parentheses or the libs.plugins. prefix and is
    // marked as an alias. A lone bare name such as java becomes the plugin id. A call such as
    // kotlin("jvm") matches none of these and gives null.
    return when (callName(first)) {
      "id" -> stringLiteral(if (func != null) func.child("arg_block") ?: children.getOrNull(1) else children.getOrNull(1))?.let { GradlePlugin(it, node.line) }
      "alias" -> func?.child("arg_block")?.let { arg -> GradlePlugin(nodeText(arg).trim().removeSurrounding("(", ")").removePrefix("libs.plugins."), node.line, true) }
      else -> if (callName(first) != null && children.size == 1 && func == null) GradlePlugin(callName(first)!!, node.line) else null
    }
  }
  private fun applyPlugin(node: SyntaxNode): GradlePlugin? {
    val first = node.namedChildren.firstOrNull() ?: return null
    val func = first.child("func")
    // Handles the call form apply(plugin = "x"), where the first argument must start with plugin
    // and the id is the first string argument.
    if (func != null && callName(first) == "apply") {
      val args = func.child("arg_block")?.namedChildren.orEmpty()
      if (callName(args.firstOrNull()) != "plugin") return null
      return stringLiteral(args.firstOrNull { it.type == "string" })?.let { GradlePlugin(it, node.line) }
    }
    // Handles the unparenthesised form apply plugin: 'x' by requiring the first two call names to
    // be apply and plugin.
    val names = node.namedChildren.mapNotNull(::callName).take(2)
    return if (names != listOf("apply", "plugin")) null else stringLiteral(node.namedChildren.firstOrNull { it.type == "string" })?.let { GradlePlugin(it, node.line) }
  }

  private fun projectDeps(): List<GradleProjectDep> {
    // Reads root children named dependencies, skipping any block that contains a buildscript
    // command. A statement is marked as a test dependency when any nested command's block name
    // contains "test", ignoring case.
    return source.root().children()
      .filter { it.blockNamed("dependencies") }
      .filter { node -> node.descendants().none { it.isBuildscript() } }
      .flatMap { node -> node.blockStatements().asSequence().flatMap { unit -> projectDepsIn(unit, unit.descendants().any { it.isCommand && blockName(it)?.contains("test", true) == true }) } }
      .toList()
  }

  private fun tasksFrom(node: SyntaxNode): List<RegisteredTask> {
    val block = node.child("block")
    // The first branch covers task foo { }, where the name is taken from the block's first call or
    // from the second child. The other branch covers tasks.<name>(...) calls and a bare task(...)
    // call.
    val names = if (node.namedChildren.firstOrNull()?.type == "unit" && node.namedChildren.firstOrNull()?.child("func") == null && callName(node.namedChildren.firstOrNull()) == "task") listOfNotNull(callName(block?.namedChildren?.firstOrNull()) ?: callName(node.namedChildren.getOrNull(1))) else {
    // The call is looked for first inside the statement's block and then as the statement's first
    // child; if neither is a unit, no tasks result.
    val unit = block?.namedChildren?.firstOrNull()?.takeIf { it.type == "unit" } ?: node.namedChildren.firstOrNull()?.takeIf { it.type == "unit" } ?: return emptyList()
    val func = unit.child("func")
    val funcName = func?.child("identifier")?.let(::nodeText)
    // A string argument names one task. A bare identifier is treated as a loop variable and
    // resolved through stringListArgs.
    val receiver = unit.child("identifier")?.let(::nodeText)
    when {
      (receiver == "tasks" && funcName in GradleNames.taskNames) || (receiver == null && funcName == "task") -> when (val arg = func?.child("arg_block")?.namedChildren?.firstOrNull()) {
        null -> emptyList()
        else -> when (arg.type) {
          "string" -> listOfNotNull(stringLiteral(arg))
          "unit" -> (arg.takeIf { it.child("func") == null }?.child("identifier")?.let { stringListArgs(node, nodeText(it)) }).orEmpty()
          else -> emptyList()
        }
      }
      else -> emptyList<String>()
    }
    }
    // Maps each command in the task block to its first string value, for example group = "build".
    // A later duplicate key overwrites an earlier one, and a value without a plain literal is
    // stored as null.
    val entries = (block?.namedChildren.orEmpty().filter { it.isCommand }.mapNotNull { statement -> callName(statement.namedChildren.firstOrNull())?.let { key -> key to stringLiteral(statement.namedChildren.drop(1).firstOrNull { it.type == "string" }) } }.toMap())
    // Every name found, including each entry from a list loop, shares the same group, description
    // and statement line.
    return names.map { RegisteredTask(it, entries["group"], entries["description"], node.line) }
  }

  // Task names taken from a list literal that is iterated with each/forEach around the registration.
  private fun stringListArgs(node: SyntaxNode, argName: String): List<String> {
    // Uses the first block whose first named child is a list literal, so only one list per
    // statement is considered.
    val listBlock = node.descendants().firstOrNull { it.type == "block" && it.namedChildren.firstOrNull()?.type == "list" } ?: return emptyList<String>()
    val items = listBlock.namedChildren.drop(1)
    if (items.none { nodeText(it).trim().trimStart('.') in iterationNames }) return emptyList()
    // A named loop parameter must appear as name -> in that block; the implicit it needs no
    // declaration.
    if (argName != "it" && listBlock.children().none { it.isCommand && callName(it.namedChildren.firstOrNull()) == argName && it.namedChildren.getOrNull(1)?.let { n -> n.type == "operators" && nodeText(n).trim() == "->" } == true }) return emptyList()
    // All or nothing: if any list element is not a plain string literal, no names are returned.
    return listBlock.namedChildren.first().namedChildren.filterNot { it.type == "arg_spliter" }.map { child -> child.takeIf { it.type == "string" }?.let(::stringLiteral) }.takeIf { values -> values.all { it != null } }?.filterNotNull().orEmpty()
  }

  private fun projectDepsIn(node: SyntaxNode, isTest: Boolean): List<GradleProjectDep> {
    val configName = callName(node.namedChildren.firstOrNull()) ?: return emptyList()
    val rawText = nodeText(node).trim()
    // Every descendant is checked, so one statement can yield several dependencies, all sharing
    // its configuration name and raw text.
    return node.descendants().mapNotNull { projectDepFrom(configName, rawText, isTest, it) }.toList()
  }

  private fun projectDepFrom(configName: String, rawText: String, isTest: Boolean, node: SyntaxNode): GradleProjectDep? = when {
    // project(...) gives a dependency even when its argument does not start with ":"; in that case
    // the path is null.
    node.type == "func" -> if (node.child("identifier")?.let(::nodeText) == "project") GradleProjectDep(configName, node.line, rawText, stringLiteral(node.child("arg_block"))?.takeIf { it.startsWith(":") }, null, isTest) else null
    // The parent check keeps only the outermost unit, so projects.core.api gives one accessor
    // rather than one per segment.
    node.type == "unit" && (node.parent?.type != "unit" && nodeText(node).trim().startsWith("projects.")) -> GradleProjectDep(configName, node.line, rawText, null, nodeText(node).trim(), isTest)
    else -> null
  }

  private fun SyntaxNode.isBuildscript(): Boolean = isCommand && blockName(this) == "buildscript"

  private val commandTypes = setOf("command", "end_command")
  /**
   * maybeCreate, getByName and named appear in both sets, so they act as lookups for build types
   * and as creations for flavors.
   */
  private val lookupNames = setOf("getByName", "named", "maybeCreate")
  private val creationNames = setOf("create", "register", "maybeCreate", "getByName", "named")
  private val iterationNames = setOf("each", "forEach")

  private fun nodeText(node: SyntaxNode): String = source.textOf(node)
  /**
   * Returns the receiver identifier when the unit has one, and otherwise the called function's
   * name. Any node that is not a unit gives null.
   */
  private fun callName(node: SyntaxNode?): String? = node?.takeIf { it.type == "unit" }?.let { it.child("identifier") ?: it.child("func")?.child("identifier") }?.let(::nodeText)
  private val SyntaxNode.isCommand: Boolean get() = type in commandTypes
  /**
   * A statement's name is the call name of the first named child of its block, for example
   * "dependencies" for dependencies { }.
   */
  private fun blockName(node: SyntaxNode): String? = callName(node.child("block")?.namedChildren?.firstOrNull())
  private fun blocks(root: SyntaxNode): List<SyntaxNode> = root.namedChildren.filter { it.isCommand }
  private fun List<SyntaxNode>.pluginsInBlocks(name: String): List<GradlePlugin> = filter { blockName(it) == name }.flatMap { it.blockStatements() }.flatMap { statement -> if (blockName(statement) == "plugins") statement.blockStatements().mapNotNull(::pluginFrom) else listOfNotNull(applyPlugin(statement)) }
  /**
   * True only for command nodes whose descendants include no member of the set.
   */
  private fun Set<SyntaxNode>.containsNoneOf(node: SyntaxNode): Boolean = node.isCommand && node.descendants().none { it in this }
  private fun SyntaxNode.blockStatements(): List<SyntaxNode> = child("block")?.namedChildren.orEmpty().filter { it.isCommand }
  private fun SyntaxNode.blockNamed(name: String): Boolean = isCommand && blockName(this) == name
  /**
   * Matches only block-less commands such as namespace = "x", returning the first string literal
   * after the name.
   */
  private fun namedString(node: SyntaxNode, name: String): String? = node.takeIf { it.isCommand && it.child("block") == null }
    ?.takeIf { callName(it.namedChildren.firstOrNull()) == name }
    ?.let { stringLiteral(it.namedChildren.drop(1).firstOrNull { child -> child.type == "string" }) }

  // Strips the quotes of a string literal; interpolated strings are skipped.
  private fun stringLiteral(node: SyntaxNode?): String? = node?.descendants()?.firstOrNull { it.type == "string" }?.let(::nodeText)?.trim()?.takeIf { it.length >= 2 && '$' !in it }?.let { it.substring(1, it.length - 1) }
  /**
   * Returns the argument block of the call that opens a statement's block, for example ("debug")
   * in getByName("debug") { }.
   */
  private fun SyntaxNode.argBlockOf(): SyntaxNode? = child("block")?.namedChildren?.firstOrNull()?.child("func")?.child("arg_block")
}
