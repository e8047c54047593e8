/*
 * Checks the native, Ruby, Rust and shell scanners against in-memory file maps. It covers Conan
 * and xmake manifests, Lua tables, Swift package calls, Gemfiles, Rake tasks, the bundled rustup
 * pin, and the commands taken from scripts, Dockerfiles, makefiles and workflows. NativeMapFiles
 * answers the exists, read and list calls of these scanners from a single map.
 */
package toolchain

import com.altatix.projectmodel.ShellWord
import com.altatix.projectmodel.nativebuild.ConanManifest
import com.altatix.projectmodel.nativebuild.NativeDependency
import com.altatix.projectmodel.nativebuild.XmakeTarget
import com.altatix.projectmodel.ruby.Gemfile
import com.altatix.projectmodel.ruby.GemfileGem
import com.altatix.projectmodel.ruby.RakeTask
import com.altatix.projectmodel.rust.RustupRelease
import com.altatix.projectmodel.swift.SwiftTargetDependency
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The caller's file access, over a map of relative paths to texts. */
private class NativeMapFiles(private val files: Map<String, String>) : PathUtils, ContentLoader, ProjectFiles {
    override fun exists(path: String) = path in files
    override fun read(path: String) = files[path]
    /**
     * Returns the directory and each of its ancestors, not its contents. For example, a/b gives
     * a/b, then a, then the empty path, where the sequence stops.
     */
    override fun list(dir: String): List<String> =
        generateSequence(dir) { d -> if (d.isEmpty()) null else d.substringBeforeLast('/', "") }.toList()
}

class NativeJobsTest {

    @Test
    fun `conan requirements from text and python manifests`() {
        val txt = NativeMapFiles(mapOf(
            "native/conanfile.txt" to "[requires]\nzlib/1.2.13\nboost/1.83.0  # pinned\n[tool_requires]\ncmake/3.27.0\n" +
                "[test_requires]\ngtest\n[generators]\nCMakeDeps\n",
            "native/conan.lock" to "{}",
        ))
        val f = "native/conanfile.txt"
        // Trailing # comments are dropped from versions. Entries under tool_requires and
        // test_requires get that section's name added after the version, or the name alone when
        // there is no version, and [generators] adds nothing. The lock file beside the manifest is
        // reported.
        assertEquals(
            ConanManifest(f, "native/conan.lock", listOf(
                NativeDependency("zlib", "1.2.13", f, 2), NativeDependency("boost", "1.83.0", f, 3),
                NativeDependency("cmake", "3.27.0 · tool requires", f, 5), NativeDependency("gtest", "test requires", f, 7),
            )),
            ConanManifest.findManifest("native", txt),
        )
        val py = NativeMapFiles(mapOf(
            "conanfile.py" to "from conan import ConanFile\nrequires = \"zlib/1.2.13\", \"fmt/10.1.1\"\nclass R(ConanFile):\n" +
                "    tool_requires = [\"cmake/3.27.0\"]\n    def requirements(self):\n        self.test_requires(\"gtest/1.14.0\")\n" +
                "        self.requires(f\"boost/{v}\")\n        self.requires(\"zlib\")\n",
            "conanfile.txt" to "[requires]\nignored/1.0\n",
        ))
        val p = "conanfile.py"
        assertEquals(
            ConanManifest(p, null, listOf(
                NativeDependency("zlib", "1.2.13", p, 2), NativeDependency("fmt", "10.1.1", p, 2),
                NativeDependency("cmake", "3.27.0 · tool requires", p, 4), NativeDependency("gtest", "1.14.0 · test requires", p, 6),
                NativeDependency("zlib", null, p, 8),
            )),
            ConanManifest.findManifest("", py),
        )
        assertNull(ConanManifest.findManifest("other", py))
    }

    @Test
    fun `xmake targets followed through includes`() {
        val fs = NativeMapFiles(mapOf(
            "xmake.lua" to "includes(\"src/lib\", \"tools/gen.lua\")\ntarget(\"app\")\n    set_kind(\"binary\")\n    add_deps(\"core\", \"gen\")\ntarget_end()\n",
            "src/lib/xmake.lua" to "target(\"core\", {kind = \"static\"})\n",
            "tools/gen.lua" to "-- generator\ntarget(\"gen\")\n    set_kind(\"$(kind)\")\noption(\"x\")\n",
        ))
        // A directory include resolves to its xmake.lua, a file include is used as written, and
        // the files come back in include order.
        assertEquals(listOf("xmake.lua", "src/lib/xmake.lua", "tools/gen.lua"), XmakeParser.getScriptFiles("xmake.lua", fs))
        // A kind comes from set_kind or from a {kind = ...} table, and the $(kind) one is null.
        // Deps come from add_deps, and lines are counted within each file.
        assertEquals(
            listOf(
                XmakeTarget("app", "binary", "xmake.lua", 2, listOf("core", "gen")),
                XmakeTarget("core", "static", "src/lib/xmake.lua", 1),
                XmakeTarget("gen", null, "tools/gen.lua", 2),
            ),
            XmakeParser.getTargets("xmake.lua", fs),
        )
        // The root script is standalone, but a script reached through includes is not.
        assertTrue(XmakeParser.isStandalone("xmake.lua", fs))
        assertTrue(!XmakeParser.isStandalone("src/lib/xmake.lua", fs))
    }

    @Test
    fun `lua table values`() {
        val tree = SourceParser.parse("lua",
            "package = \"foo\"\ndependencies = {\n  \"lua >= 5.1\",\n  \"luasocket ~> 3\",\n}\n" +
                "source = { url = \"git://x\", [\"tag\"] = \"v1\", [1] = \"n\", ref = other, e = \"\" }\n")
        val tables = tree.root.descendants.filter { it.kind == "table_constructor" }.toList()
        val reader = LuaTableReader(tree)
        // Positional strings come with their lines. toMap keeps named and ["tag"] string fields,
        // even an empty one, and drops the numeric key [1] and the non-string ref.
        assertEquals(listOf("lua >= 5.1" to 3, "luasocket ~> 3" to 4), reader.positionalEntries(tables[0]))
        assertEquals(mapOf("url" to "git://x", "tag" to "v1", "e" to ""), reader.toMap(tables[1]))
        val ref = reader.findFieldValue(tables[1], "ref")!!
        assertEquals("other", tree.text(ref))
        // ref names a variable, so its node has the text other but no string value.
        assertNull(reader.stringValue(ref))
    }

    private val packageSwift = """
        |// swift-tools-version: 5.9
        |import PackageDescription
        |
        |let package = Package(
        |    name: "Demo",
        |    platforms: [.macOS(.v13)],
        |    targets: [
        |        .target(name: "Core", dependencies: [.product(name: "Collections", package: "swift-collections"), "Util", "\(x)"]),
        |    ],
        |    swiftLanguageVersions: [.v5, .version("6")]
        |)
        |""".trimMargin()

    @Test
    fun `swift package manifest calls`() {
        val tree = PackageManifest.open(packageSwift)
        // The count includes nested calls as well as Package, and platforms yields call names but
        // no string items.
        assertEquals(5, PackageManifest.findManifests(tree).count())
        val pkg = PackageManifest.filterManifests(tree) { it.receiverName == "Package" }.single()
        assertEquals("Demo", pkg.getStringArgument("name"))
        assertEquals(setOf("macOS", "v13"), pkg.getCallNames("platforms"))
        assertEquals(emptyList(), pkg.getStringArray("platforms"))
        val target = pkg.getCallArray("targets")[0]
        assertEquals("target" to true, target.receiverName to target.isLeadingDot)
        assertEquals("Core", target.getStringArgument("name"))
        // Each dependency offset is where its expression starts: 187 for .product( and 248 for the
        // quote before Util. The interpolated string is left out.
        assertEquals(
            listOf(SwiftTargetDependency("Collections", "swift-collections", 187), SwiftTargetDependency("Util", null, 248)),
            target.getDependencies(),
        )
        val own = PackageManifest.open("let p = Package(name: \"X\", products: [\"a\", \"b\\(v)\", \"c\"], dependencies: [.package(url: \"u\", from: \"1.0.0\")])\n")
        val p = PackageManifest.filterManifests(own) { it.receiverName == "Package" }.single()
        // An interpolated string is dropped from a string array, and the Package's .package(url:)
        // entry yields no dependencies.
        assertEquals(listOf("a", "c"), p.getStringArray("products"))
        assertEquals(emptyList(), p.getDependencies())
    }

    @Test
    fun `gemfile gems, groups and options`() {
        val gemfile = Gemfile.parse(
            "source \"https://rubygems.org\"\nruby \"3.2.2\"\ngemspec\ngem \"rails\", \"~> 7.1\"\n" +
                "group :development, :test do\n  gem \"rspec-rails\", require: false\nend\ngem \"mylib\", path: \"../mylib\"\n" +
                "gem \"pg\" if ENV[\"DB\"] == \"pg\"\ngit \"https://example.org/x.git\" do\n  gem \"x\", \">= 1\", \"< 2\", groups: [:ci, :test]\nend\n")
        // Gems in a group block take its groups, and a groups: option supplies them directly. The
        // trailing if does not hide pg. The last flag is true for the path: gem and for the gem in
        // the git block. The ruby version comes with its line, 2.
        assertEquals(
            Gemfile(listOf(
                GemfileGem("rails", listOf("~> 7.1"), emptyList(), 4, false),
                GemfileGem("rspec-rails", emptyList(), listOf("development", "test"), 6, false),
                GemfileGem("mylib", emptyList(), emptyList(), 8, true),
                GemfileGem("pg", emptyList(), emptyList(), 9, false),
                GemfileGem("x", listOf(">= 1", "< 2"), listOf("ci", "test"), 11, true),
            ), "3.2.2" to 2, true),
            gemfile,
        )
    }

    @Test
    fun `rake tasks with descriptions and namespaces`() {
        val tasks = RakeTaskParser.parse(
            "require \"bundler/gem_tasks\"\ndesc \"Run specs\"\nRSpec::Core::RakeTask.new(:spec)\nnamespace :db do\n" +
                "  desc \"Migrate\"\n  task :migrate\nend\ndesc \"Lint\" # rubocop\ntask lint: [:spec]\ntask default: :spec\n" +
                "desc \"Gone\"\nx = 1\ntask :undescribed\n")
        assertEquals(
            listOf(
                RakeTask("build", "Builds the gem into pkg/", 1), RakeTask("install", "Builds and installs the gem", 1),
                RakeTask("release", "Tags the version and pushes the gem", 1), RakeTask("spec", "Run specs", 3),
                RakeTask("db:migrate", "Migrate", 6), RakeTask("lint", "Lint", 9), RakeTask("default", null, 10),
                RakeTask("undescribed", null, 13),
            ),
            tasks,
        )
    }

    @Test
    fun `rustup release pin and install script`() {
        val release = RustupRelease.loadBundled()
        assertEquals("1.27.1", release.version)
        assertEquals("1cffbf51e63e634c746f741de50649bbbcbd9dbe1de363c9ecef64e278dba2b2", release.sha256["aarch64-unknown-linux-gnu"])
        // The pinned checksums cover aarch64 Linux but not aarch64 macOS.
        assertNull(release.sha256["aarch64-apple-darwin"])
        val script = release.installScript("Linux", "amd64")!!.lines()
        assertEquals(12, script.size)
        assertTrue(script[4].endsWith("'https://static.rust-lang.org/rustup/archive/1.27.1/x86_64-unknown-linux-gnu/rustup-init'"))
        assertEquals("  \"6aeece6993e902708983b209d04c0d1dbb14ebb405ddb87def578d41f920f56d \"*)", script[7].substringBefore(" echo"))
        assertNull(release.installScript("Mac OS X", "aarch64"))
        assertNull(release.installScript("Linux", "riscv64"))
    }

    @Test
    fun `bash commands and simple command words`() {
        assertEquals(
            listOf(listOf("npm", "ci"), listOf("npm", "run", "build", "--", "x y")),
            CommandExtractor.parseBashCommands("npm ci\nnpm run build -- 'x y'\ncd a && make\n"),
        )
        assertEquals(
            listOf(ShellWord("pytest", "pytest", false), ShellWord("-k", "-k", false),
                ShellWord("\"not slow\"", "not slow", false), ShellWord("tests/", "tests/", false)),
            CommandExtractor.parseSimpleCommand("pytest -k \"not slow\" tests/"),
        )
        // A ShellWord holds the raw word, its unquoted value and a dynamic flag. A leading
        // assignment or a redirection makes the result null. Any expansion, whether bare, braced,
        // substituted or inside quotes, gives a null value with the flag set.
        assertNull(CommandExtractor.parseSimpleCommand("FOO=1 make"))
        assertNull(CommandExtractor.parseSimpleCommand("ls > out"))
        assertEquals(
            listOf(ShellWord("echo", "echo", false), ShellWord("\$HOME", null, true), ShellWord("\${X}", null, true),
                ShellWord("\$(pwd)", null, true), ShellWord("a\"\$Y\"", null, true)),
            CommandExtractor.parseSimpleCommand("echo \$HOME \${X} \$(pwd) a\"\$Y\""),
        )
    }

    @Test
    fun `commands of scripts, dockerfiles, makefiles and workflows`() {
        val fs = NativeMapFiles(mapOf(
            "ci/build.sh" to "#!/bin/sh\nset -e\nif true; then echo no; fi\n./gradlew build\n",
            "Dockerfile" to "FROM node:20\nRUN npm ci\nRUN [\"echo\",\"hi\"]\nRUN make build\n",
            "Makefile" to ".PHONY: build\nbuild: deps\n\t@npm ci\n\t-npm run build -- --prod\ndeps:\n\tpip install -r requirements.txt\n",
            ".github/workflows/ci.yml" to "jobs:\n  t:\n    steps:\n      - run: npm ci\n      - run: |\n          npm test\n          npm run lint\n",
            "README.md" to "npm ci\n",
        ))
        // The shebang and the if ... fi compound are skipped, but set -e is kept.
        assertEquals(listOf(listOf("set", "-e"), listOf("./gradlew", "build")), CommandExtractor.extractFromFile("ci/build.sh", fs))
        // Shell-form RUN lines count, and the exec-form JSON array is skipped.
        assertEquals(listOf(listOf("npm", "ci"), listOf("make", "build")), CommandExtractor.extractFromFile("Dockerfile", fs))
        // The recipe prefixes @ and - are stripped, and recipes come in file order across rules.
        assertEquals(
            listOf(listOf("npm", "ci"), listOf("npm", "run", "build", "--", "--prod"), listOf("pip", "install", "-r", "requirements.txt")),
            CommandExtractor.extractFromFile("Makefile", fs),
        )
        assertEquals(
            listOf(listOf("npm", "ci"), listOf("npm", "test"), listOf("npm", "run", "lint")),
            CommandExtractor.extractFromFile(".github/workflows/ci.yml", fs),
        )
        // A file of no known kind, or a missing one, gives an empty list.
        assertEquals(emptyList(), CommandExtractor.extractFromFile("README.md", fs))
        assertEquals(emptyList(), CommandExtractor.extractFromFile("missing/Makefile", fs))
    }

    @Test
    fun `makefile rules, recipes and continuations`() {
        val fs = NativeMapFiles(mapOf(
            "sub/GNUmakefile" to "CC := gcc\nFLAGS = a:b\n# all: comment\nall: one \\\n  two\n\tcc -o app \\\n\t  main.c\n\n" +
                "\t# note\n\t+make -C lib\nx ::= 1\n\techo stray\ntest: ; @true\n\tgo test ./...\n",
        ))
        // Assignments, even one whose value holds a colon, are not rules, and neither is the
        // commented rule. Backslash lines join into one command, the # recipe line is skipped and
        // + is stripped. The tab line after x ::= 1 is not a recipe, and the recipe after ; on the
        // test line is not returned.
        assertEquals(
            listOf(listOf("cc", "-o", "app", "main.c"), listOf("make", "-C", "lib"), listOf("go", "test", "./...")),
            CommandExtractor.extractFromFile("sub/GNUmakefile", fs),
        )
    }
}
