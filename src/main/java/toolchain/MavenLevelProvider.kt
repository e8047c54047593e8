/*
 * Reads and rewrites the Java and Kotlin compiler levels of a Maven pom. collectLevels loads the
 * manifest through the context, parses it into an XmlSource and reports a Java entry whenever the
 * pom loads, plus a Kotlin entry for each Kotlin key that has a site. writeLevel splices a chosen
 * version into every site found for a key; for Java only, when there is no site, it adds a
 * maven.compiler.release property instead. Both rely on findLevelSites, which gathers property and
 * plugin-configuration sites, resolves ${name} references and orders the results by rank and
 * offset. buildPropertySplice decides where the new property goes and how it is indented.
 */
package toolchain

import com.altatix.client.response.LevelResponse
import com.altatix.projectmodel.level.LevelSite
import com.altatix.projectmodel.level.Splice

/**
 * The levels Maven manages in a pom: the Java release (`maven.compiler.*` properties or
 * the `maven-compiler-plugin` configuration) and the Kotlin JVM target, language and API version
 * from the `kotlin.compiler.*` properties or the `kotlin-maven-plugin` configuration.
 */
class MavenLevelProvider : LevelSource {
    override val kinds = setOf("maven")

    /**
     * findLevelSites maps these keys; any key it does not name falls through to the Kotlin API
     * settings.
     */
    override val versionKeys = setOf("java", "kotlin-jvm-target", "kotlin-language", "kotlin-api")

    override suspend fun collectLevels(context: BuildContext): List<LevelResponse> {
        val manifest = context.project().manifest
        // A manifest that cannot be loaded yields no levels at all, not even the Java entry.
        val pom = context.loader().loadSource(manifest) ?: return emptyList()
        val xml = XmlSource(pom)
        val projects = VersionParser.parseProjectVersions(context)
        val levels = mutableListOf<LevelResponse>()

        // The first site in rank order decides the reported level: with both
        // maven.compiler.release and maven.compiler.source set, release wins whatever their order
        // in the file.
        val java = findLevelSites(xml, "java").firstOrNull()
        val major = java?.value?.let(VersionParser::majorVersion)
        // The Java entry is always added; with no site, spec and line are null, display is
        // "default" and the hint says that choosing a version adds maven.compiler.release.
        levels += LevelResponse(
            key = "java",
            label = "Java",
            spec = major?.toString(),
            display = major?.let { "Java $it" } ?: "default",
            source = findLevelSites(xml, "java").let { if (it.isEmpty()) null else manifest },
            line = java?.line,
            target = manifest,
            projectVersions = VersionParser.normalize(projects, false),
            hint = if (findLevelSites(xml, "java").isEmpty())
                "Set nowhere: the compiler plugin's default applies. Choosing adds maven.compiler.release" else null,
        )

        val root = xml.root
        val kotlinVersion = root?.let {
            // kotlin.version is used only as the projectVersions source for the language and API
            // entries.
            xml.findDescendants(it, "properties", "kotlin.version").firstOrNull()?.let { site ->
                xml.toLevelSite(site)?.value
            }
        }
        for ((key, label) in listOf(
            "kotlin-jvm-target" to "Kotlin JVM target",
            "kotlin-language" to "Kotlin language",
            "kotlin-api" to "Kotlin API",
        )) {
            // A Kotlin key with no site is left out, because writeLevel refuses to add Kotlin
            // settings to a pom that lacks them.
            val site = findLevelSites(xml, key).firstOrNull() ?: continue
            levels += LevelResponse(
                key = key,
                label = label,
                spec = if (key == "kotlin-jvm-target") VersionFormatter.simplify(site.value) else site.value,
                display = if (key == "kotlin-jvm-target") "JVM ${VersionFormatter.simplify(site.value)}" else "Kotlin ${site.value}",
                source = manifest,
                line = site.line,
                target = manifest,
                projectVersions = if (key == "kotlin-jvm-target") VersionFormatter.targetFrom(projects)
                else VersionFormatter.fromProperty(kotlinVersion),
            )
        }
        return levels
    }

    override fun writeLevel(level: LevelResponse, version: String, text: String?): String {
        // A null text means the target file is absent, so there is nothing to splice into.
        text ?: throw LevelException("${level.target} is not there to write the ${level.label} into.")
        val pom = text
        val xml = XmlSource(pom)
        // Every site for the key is rewritten, so source and target, or a property and the plugin
        // configuration, end up with the same value.
        val sites = findLevelSites(xml, level.key)
        if (sites.isNotEmpty()) {
            val major = VersionParser.majorVersion(version)
            return Splice.applyAll(
                pom,
                sites.map { site ->
                    val written = if (level.key == "java" && site.value.startsWith("1.") &&
                        major != null && major <= 8
                    ) "1.$major" else version
                    // All splices are built from offsets in the unmodified pom and handed to
                    // Splice.applyAll together.
                    site.splice(written)
                },
            )
        }
        // Only the Java level can be added to a pom that does not set it.
        if (level.key != "java") {
            throw LevelException("${level.target} no longer sets the ${level.label}.")
        }

        val root = xml.root ?: throw LevelException("${level.target} could not be read as a pom.")
        // The indentation unit comes from Indentation.indentationAt, with two spaces passed as the
        // default.
        return Splice.applyAll(pom, listOf(buildPropertySplice(xml, root, version, Indentation.indentationAt(pom, "  "))))
    }

    /**
     * The splice that introduces `maven.compiler.release` into a pom that never set a Java
     * level.
     */
    private fun buildPropertySplice(xml: XmlSource, root: XmlElement, version: String, unit: String): Splice {
        val entry = "<maven.compiler.release>$version</maven.compiler.release>"

        val existing = xml.findChild(root, "properties")
        if (existing != null) {
            // When <properties> already has children, the entry goes right after the last one on a
            // new line with that child's indentation.
            val lastChild = xml.childElements(existing).lastOrNull()
            if (lastChild != null) {
                val entryIndent = "\n" + Indentation.lineIndent(xml.documentBytes(), lastChild.startOffset)
                return Splice(lastChild.endOffset, lastChild.endOffset, entryIndent + entry)
            }
            val open = Indentation.lineIndent(xml.documentBytes(), existing.startOffset)
            // A self-closing <properties/> is replaced by an open and close pair that wraps the
            // entry.
            return if (existing.findChild("EmptyElemTag") != null) {
                Splice(
                    existing.startOffset,
                    existing.endOffset,
                    "<properties>\n" + open + unit + entry + "\n" + open + "</properties>",
                )
            } else {
                // An empty <properties></properties> gets the entry inserted before its closing
                // tag, one unit deeper than the open tag.
                val end = xml.contentEnd(existing)
                Splice(end, end, "\n" + open + unit + entry + "\n" + open)
            }
        }

        // Without a <properties> element, it goes before the first of these sections.
        val firstSection = xml.childElements(root).firstOrNull {
            xml.elementName(it) in setOf("dependencyManagement", "dependencies", "build")
        }
        if (firstSection != null) {
            val indent = Indentation.lineIndent(xml.documentBytes(), firstSection.startOffset)
            val lineStart = Indentation.lineStartOf(xml.documentBytes(), firstSection.startOffset)
            // If the section shares a line with the root start tag, the block is inserted inline
            // just before the section; otherwise it goes at the start of the section's line,
            // followed by a blank line.
            val (where, prefix, suffix) = if (lineStart <= root.startOffset) {
                Triple(firstSection.startOffset, "\n" + unit, "\n" + unit)
            } else {
                Triple(lineStart, indent, "\n\n")
            }
            return Splice(
                where,
                where,
                prefix + "<properties>" + "\n" + prefix + unit + "$entry\n" + prefix + "</properties>" + suffix,
            )
        }

        if (root.findChild("EmptyElemTag") != null) {
            // A self-closing root is rewritten as a full element, with "project" used as the name
            // when none can be read.
            val name = xml.elementName(root).ifEmpty { "project" }
            return Splice(
                root.startOffset,
                root.endOffset,
                "<$name>" + "\n" + unit + "<properties>" + "\n" + unit + unit + "$entry\n" +
                    unit + "</properties>" + "\n" + "</" + name + ">",
            )
        }

        val contentEnd = xml.contentEnd(root)
        val lineStart = Indentation.lineStartOf(xml.documentBytes(), contentEnd)
        // The same line check applies at the root's closing tag: on the root's own line the block
        // follows the content, otherwise it starts at the beginning of the closing tag's line.
        val (at, pad) = if (lineStart <= root.startOffset) (contentEnd to "\n" + unit) else (lineStart to unit)
        return Splice(
            at,
            at,
            pad + "<properties>" + "\n" + unit + unit + "$entry\n" + unit + "</properties>" + "\n",
        )
    }

    private fun findLevelSites(xml: XmlSource, key: String): List<LevelSite> {
        val root = xml.root ?: return emptyList()
        // Candidate properties are the child elements of the properties elements that
        // findDescendants returns; they serve both for direct matches and for resolving ${name}
        // references.
        val properties = xml.findDescendants(root, "properties").flatMap(xml::childElements)

        // Property names, plugin artifact and configuration tags that hold the level for each key.
        val (propertyKeys, pluginArtifact, configTags) = when (key) {
            "kotlin-language" -> Triple(
                setOf("kotlin.compiler.languageVersion"),
                "kotlin-maven-plugin",
                setOf("languageVersion"),
            )
            "kotlin-jvm-target" -> Triple(
                setOf("kotlin.compiler.jvmTarget"),
                "kotlin-maven-plugin",
                setOf("jvmTarget"),
            )
            "java" -> Triple(
                setOf("maven.compiler.release", "maven.compiler.source", "maven.compiler.target", "java.version"),
                "maven-compiler-plugin",
                setOf("release", "source", "target"),
            )
            else -> Triple(
                setOf("kotlin.compiler.apiVersion"),
                "kotlin-maven-plugin",
                setOf("apiVersion"),
            )
        }

        // Sites sort by rank first: release settings before the rest, java.version last.
        val rank = fun(name: String): Int = when (name) {
            "maven.compiler.release", "release" -> 0
            "java.version" -> 2
            else -> 1
        }

        // Each matching property becomes a site paired with the rank of its own name.
        val viaProperties = properties
            .filter { xml.elementName(it) in propertyKeys }
            .mapNotNull { site -> xml.toLevelSite(site)?.let { rank(xml.elementName(site)) to it } }

        // A ${name} configuration value resolves to that property's site; it is left out when
        // no such property exists.
        val viaConfig = xml.findDescendants(root, "build", "plugins", "plugin")
            .plus(xml.findDescendants(root, "build", "pluginManagement", "plugins", "plugin"))
            .filter { plugin ->
                xml.findChild(plugin, "artifactId")
                    ?.let { xml.toLevelSite(it)?.value } == pluginArtifact
            }
            .flatMap { plugin -> xml.findDescendants(plugin, "configuration").flatMap(xml::childElements) }
            .filter { xml.elementName(it) in configTags }
            .mapNotNull { site ->
                val configSite = xml.toLevelSite(site) ?: return@mapNotNull null
                // A value such as "${java.version}" gives the property name "java.version"; a
                // value without the ${ prefix gives null and the site is used as is.
                val indirect = configSite.value.removeSurrounding("\${", "}").takeIf {
                    configSite.value.startsWith("\${")
                }
                val resolved = if (indirect != null) {
                    // A reference is looked up only among property elements, and its rank is taken
                    // from the configuration tag, not from the property it points at.
                    properties.firstOrNull { xml.elementName(it) == indirect }?.let(xml::toLevelSite)
                } else {
                    configSite
                }
                resolved?.let { rank(xml.elementName(site)) to it }
            }

        // Ordering is by rank, then by offset in the file; distinctBy on the start offset keeps
        // one copy of a property that was reached both directly and through a ${} reference.
        return (viaProperties + viaConfig)
            .sortedWith(compareBy({ it.first }, { it.second.start }))
            .map { it.second }
            .distinctBy { it.start }
    }
}
