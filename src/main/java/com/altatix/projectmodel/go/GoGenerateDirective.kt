package com.altatix.projectmodel.go

import toolchain.PathUtils
import toolchain.SourceText

/**
 * A parsed `//go:generate <program> <args...>` directive.
 *
 *  - [program]: the tool name, the directive's first word.
 *
 *  - [output]: the destination package as a directory path (forward-slashed, no leading
 *    "./" or "/"), resolved from the first `-destination` / `--destination` / `-output` /
 *    `--output` / `-o` flag that has a value, relative to the directive's own package
 *    directory ([from]). A flag value naming a `.go` file, or whose last segment contains '$',
 *    resolves to its directory. Null when there is no such flag or when the value climbs
 *    above the root.
 *
 * [from] is the directive's own package directory.
 */
data class GoGenerateDirective(val program: String, val output: String?, val from: String) {
    companion object {
        private const val PREFIX = "//go:generate "
        private val OUTPUT_FLAGS = listOf("-destination", "--destination", "-output", "--output", "-o")

        /** Parses the `//go:generate` directives in [text] of the file at [filePath]. */
        fun parseText(filePath: String, text: String): List<GoGenerateDirective> =
            parseDirectives(filePath, SourceText.parse(text))

        fun parseDirectives(filePath: String, parsed: SourceText): List<GoGenerateDirective> {
            val from = PathUtils.packageDir(filePath)
            val out = mutableListOf<GoGenerateDirective>()
            // Only lines that begin with exactly "//go:generate " are taken, so a tab after the
            // colon or leading indentation means the line is not read as a directive.
            for (line in parsed.lines().filter { it.startsWith(PREFIX) }) {
                val words = line.removePrefix(PREFIX).trim().split(' ', '\t').filter { it.isNotEmpty() }
                // A directive with nothing after the prefix has no program and is skipped.
                val program = words.firstOrNull() ?: continue
                out.add(GoGenerateDirective(program, resolvePackagePath(words, from), from))
            }
            return out
        }

        /**
         * The destination from an output flag, joined with the directive's own package
         * directory [base]. A flag value ending in ".go", or whose last slash segment contains
         * '$', is reduced to its directory; any other value is taken as the directory itself.
         */
        private fun resolvePackagePath(args: List<String>, base: String): String? {
            for ((i, arg) in args.withIndex()) {
                // A flag matches either as its own word or in "flag=value" form, and the first
                // matching word among the args wins.
                val flag = OUTPUT_FLAGS.firstOrNull { arg == it || arg.startsWith("$it=") } ?: continue
                // A flag that is the last word has no value, so the search moves on to later
                // words.
                val value = (if (arg == flag) args.getOrNull(i + 1) else arg.substringAfter('='))
                    ?: continue
                // Any leading and trailing quote characters are stripped, not only a matched pair.
                val unquoted = value.trim('"', '\'')
                // For example, "mocks/mock_foo.go" and "gen/$GOFILE" both reduce to their
                // directory, while "mocks" is kept as it is.
                val rel = if (unquoted.endsWith(".go") || unquoted.substringAfterLast('/').contains('$'))
                    PathUtils.packageDir(unquoted)
                else
                    unquoted
                // normalizePath CAN return null (a value that climbs above its root) — that is a
                // clean miss, not "no flag", so return immediately rather than continue the loop.
                return normalizePath(if (base.isEmpty()) rel else "$base/$rel")
            }
            return null
        }

        /** Lexically normalize a path: drop "." segments and resolve ".." against its parent. */
        private fun normalizePath(path: String): String? {
            val parts = ArrayDeque<String>()
            // Empty segments are dropped, so leading "/" and "./" vanish: "pkg/./a/../b" becomes
            // "pkg/b", and "../x" with an empty base becomes null.
            for (seg in path.split('/')) when (seg) {
                "", "." -> {}
                ".." -> if (parts.isEmpty()) return null else parts.removeLast()
                else -> parts.addLast(seg)
            }
            // A path that cancels out entirely, such as "pkg/..", also yields null rather than an
            // empty string.
            return parts.joinToString("/").ifEmpty { null }
        }
    }
}
