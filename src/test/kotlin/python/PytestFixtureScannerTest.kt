/*
 * Checks PytestFixtureScanner. scanSource lists fixture definitions and the places that request
 * them, and fixtureAt describes the parameter list under a cursor offset.
 */
package toolchain

import com.altatix.projectmodel.python.pytest.FixtureRequest
import com.altatix.projectmodel.python.pytest.FixtureSlot
import com.altatix.projectmodel.python.pytest.PytestFixture
import com.altatix.projectmodel.python.pytest.PytestModule
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class PytestFixtureScannerTest {
    private val path = Path.of("tests/test_a.py")

    @Test
    fun `finds fixtures and requests, minus parametrize names and self`() {
        val text = """
            |import pytest
            |@pytest.fixture(name="db")
            |def make_db(tmp_path): ...
            |@pytest.mark.parametrize("x", [1, 2])
            |def test_a(db, x): ...
            |class TestC:
            |    def test_b(self, db): ...
            |""".trimMargin()
        // The fixture's site is the name= string at 36..38, not the def name, and make_db is kept
        // as its function.
        val f = PytestFixture("db", path, 36, 38, null, "make_db")
        // tmp_path is requested by the fixture itself, so it links to f. x is dropped because
        // parametrize names it, self is dropped too, and TestC is recorded as the class.
        assertEquals(
            PytestModule(
                listOf(f),
                listOf(
                    FixtureRequest("tmp_path", 53, 61, null, f),
                    FixtureRequest("db", 117, 119, null, null),
                    FixtureRequest("db", 163, 165, "TestC", null),
                ),
            ),
            PytestFixtureScanner.scanSource(path, text),
        )
    }

    @Test
    fun `follows an imported fixture alias and usefixtures on a class`() {
        val text = "from pytest import fixture as fx\n@fx\ndef conn(): ...\n" +
            "@pytest.mark.usefixtures(\"conn\")\nclass TestD:\n    def test_c(self, conn): ...\n"
        // fx is the imported alias of fixture, so @fx marks conn, whose site is the def name at
        // 41..45. The usefixtures string on the class counts as a request at 79..83.
        assertEquals(
            PytestModule(
                listOf(PytestFixture("conn", path, 41, 45, null, "conn")),
                listOf(FixtureRequest("conn", 79, 83, "TestD", null), FixtureRequest("conn", 120, 124, "TestD", null)),
            ),
            PytestFixtureScanner.scanSource(path, text),
        )
    }

    @Test
    fun `gives the names already written in the parameter list at the cursor`() {
        // Offset 15 is the ) after "db, ", so db is already written. At 12, inside db, the word
        // under the cursor is not counted. Offset 3 is outside the parentheses, and helper is not
        // a test, so both give null.
        assertEquals(FixtureSlot(null, setOf("db")), PytestFixtureScanner.fixtureAt("def test_x(db, ): pass", 15))
        assertEquals(FixtureSlot(null, emptySet()), PytestFixtureScanner.fixtureAt("def test_x(db, ): pass", 12))
        assertNull(PytestFixtureScanner.fixtureAt("def test_x(db, ): pass", 3))
        assertNull(PytestFixtureScanner.fixtureAt("def helper(db): pass", 12))
        assertEquals(
            FixtureSlot("TestE", setOf("self", "conn")),
            PytestFixtureScanner.fixtureAt("class TestE:\n    def test_y(self, conn, ): pass\n", 40),
        )
    }
}
