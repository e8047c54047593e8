/*
 * Checks the resolver that normalises Go build options and turns them into go flags, environment
 * variables and a cache key. It also stores them as go-options.json in a folder. The first test
 * follows one set of options through every conversion and a write and read round trip. The second
 * feeds the reader missing, partial and broken files, then puts a folder where the file should be.
 */
package toolchain

import com.altatix.projectmodel.go.GoBuildContext
import com.altatix.projectmodel.go.GoBuildOptions
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import org.junit.jupiter.api.io.TempDir

class GoBuildOptionsResolverTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `options file, normalisation, build context, flags, environment and cache key`() {
        val r = GoBuildOptionsResolver
        // Values are trimmed and lowercased. Tags lose blanks, duplicates and any containing a
        // space, and come back sorted.
        val n = r.normalize(GoBuildOptions(" Linux ", "AMD64", listOf("b", "a", "a", "has space", ""), false))
        assertEquals(GoBuildOptions("linux", "amd64", listOf("a", "b"), false), n)
        assertEquals("linux:amd64:a,b:false", r.cacheKey(n))
        // Default options give no key. A single set field still gives one, with the empty fields
        // left between the colons.
        assertNull(r.cacheKey(GoBuildOptions()))
        assertEquals(":arm64::", r.cacheKey(GoBuildOptions(goarch = "arm64")))
        assertEquals(listOf("-tags=a,b"), r.buildTagsFlags(n))
        // cgoEnabled false becomes CGO_ENABLED=0.
        assertEquals(mapOf("GOOS" to "linux", "GOARCH" to "amd64", "CGO_ENABLED" to "0"), r.buildEnvironment(n))
        assertEquals(listOf("darwin", "windows"), listOf("Mac OS X", "Windows 11").map(r::normalizeOs))
        assertEquals(listOf("arm64", "386"), listOf("aarch64", "i686").map(r::normalizeArch))
        // With only a tag set, the given os and arch fill in and cgo is true.
        assertEquals(GoBuildContext("linux", "amd64", setOf("x"), true), r.toBuildContext(GoBuildOptions(tags = listOf("x")), "linux", "amd64"))

        // The write returns the normalised options and stores them in that form, keys in the order
        // shown.
        assertEquals(n, r.writeOptionsFile(dir, GoBuildOptions(" Linux ", "AMD64", listOf("b", "a"), false)))
        assertEquals("""{"goos":"linux","goarch":"amd64","tags":["a","b"],"cgoEnabled":false}""", dir.resolve("go-options.json").readText())
        assertEquals(n, r.readOptionsFile(dir))
        assertEquals("linux:amd64:a,b:false", r.cacheKeyOf(dir))
    }

    @Test
    fun `reading odd or missing files`() {
        val file = dir.resolve("go-options.json")
        // A missing file, unknown keys and text that is not JSON fall back to defaults for
        // whatever cannot be read. Values that are read get normalised like written ones.
        assertEquals(GoBuildOptions(), GoBuildOptionsResolver.readOptionsFile(dir))
        file.writeText("""{"goos":"Plan9","tags":["z","y"]}""")
        assertEquals(GoBuildOptions(goos = "plan9", tags = listOf("y", "z")), GoBuildOptionsResolver.readOptionsFile(dir))
        file.writeText("""{"goos":"linux","extra":1}""")
        assertEquals(GoBuildOptions(goos = "linux"), GoBuildOptionsResolver.readOptionsFile(dir))
        file.writeText("not json")
        assertEquals(GoBuildOptions(), GoBuildOptionsResolver.readOptionsFile(dir))
        // A directory where the file should be cannot be written.
        Files.delete(file)
        Files.createDirectory(file)
        assertFailsWith<IllegalStateException> { GoBuildOptionsResolver.writeOptionsFile(dir, GoBuildOptions()) }
    }
}
