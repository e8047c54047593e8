/*
 * Parses an XML string and offers element lookup by tag name plus text extraction with byte spans.
 * A parse failure leaves the source and root null, and the methods that need the source then
 * return empty or null.
 */
package toolchain

import com.altatix.projectmodel.level.LevelSite

class XmlSource(source: String) {

    private val parsedSource: ParsedSource? = runCatching {
        SyntaxParser.parse("xml", source)
    }.getOrNull()

    val root: SyntaxNode? =
        parsedSource?.rootNode()?.childNodes()?.firstOrNull { it.kind() == "element" }

    fun documentBytes(): ByteArray = parsedSource?.bytes() ?: ByteArray(0)

    fun elementName(elem: SyntaxNode): String {
        val parsed = parsedSource ?: return ""
        // Normal elements carry their name in STag and self-closing ones in EmptyElemTag.
        val tagNode = elem.child("STag") ?: elem.child("EmptyElemTag")
        val nameNode = tagNode?.child("Name")
        return nameNode?.let { parsed.text(it) } ?: ""
    }

    fun childElements(elem: SyntaxNode): List<SyntaxNode> =
        elem.child("content")?.childNodes()
            ?.filter { it.kind() == "element" }
            ?: emptyList()

    fun findChild(elem: SyntaxNode, name: String): SyntaxNode? =
        childElements(elem).firstOrNull { elementName(it) == name }

    /**
     * Each name in the path descends one level, so ("a", "b") returns every b child of every a
     * child of elem.
     */
    fun findDescendants(elem: SyntaxNode, vararg path: String): List<SyntaxNode> {
        var current = listOf(elem)
        for (name in path) {
            current = current.flatMap { childElements(it) }
                .filter { elementName(it) == name }
        }
        return current
    }

    fun toLevelSite(elem: SyntaxNode): LevelSite? {
        val parsed = parsedSource ?: return null
        val content = elem.child("content") ?: return null
        val data = content.childNodes().singleOrNull() ?: return null
        if (data.kind() != "CharData") return null

        val raw = parsed.text(data)
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return null

        // Byte offsets of the trimmed text within the document.
        val start = data.startByte() + raw.substring(0, raw.indexOf(trimmed)).toByteArray(Charsets.UTF_8).size
        val end = start + trimmed.toByteArray(Charsets.UTF_8).size
        return LevelSite(start, end, trimmed, parsed.lineOf(start))
    }

    fun contentEnd(elem: SyntaxNode): Int {
        val etag = elem.child("ETag")
        // Self-closing elements have no ETag, so their end byte is used.
        return etag?.startByte() ?: elem.endByte()
    }
}
