package toolchain

import com.altatix.projectmodel.go.GoErrorChainReport
import com.altatix.projectmodel.go.GoErrorSite
import kotlin.test.Test
import kotlin.test.assertEquals

class GoErrorChainAnalyzerTest {
    @Test
    fun `sentinels, custom types, wraps, checks and dropped wraps`() {
        // trimIndent drops the common indent and the blank first and last lines; the added newline
        // gives the last line its end.
        val src = """
            package p

            import (
            	"errors"
            	"fmt"
            )

            var ErrNotFound = errors.New("not found")

            type QueryError struct{ Err error }

            func (e *QueryError) Error() string { return "query failed" }
            func (e *QueryError) Unwrap() error  { return e.Err }

            func find(err error) error {
            	if errors.Is(err, ErrNotFound) {
            		return fmt.Errorf("lookup: %w", err)
            	}
            	return fmt.Errorf("failed: %v", err)
            }
        """.trimIndent() + "\n"
        assertEquals(
            GoErrorChainReport(
                "p.go",
                sentinels = listOf(GoErrorSite("sentinel", 8, "ErrNotFound", "errors.New(\"not found\")")),
                customTypes = listOf(GoErrorSite("custom_type", 12, "QueryError", "implements error + Unwrap()")),
                wraps = listOf(GoErrorSite("wrap", 17, "fmt.Errorf(%w)", "lookup: %w")),
                checks = listOf(GoErrorSite("check_is", 16, "ErrNotFound", "errors.Is(..., ErrNotFound)")),
                droppedWraps = listOf(
                    GoErrorSite(
                        "dropped_wrap", 19, "fmt.Errorf",
                        "Formats `err` with %v/%s instead of %w — breaks errors.Is / errors.As upstream", true,
                    ),
                ),
            ),
            GoErrorChainAnalyzer.analyze("p.go", src),
        )
    }

    @Test
    fun `var blocks, joins, as-checks and plain error types`() {
        // These sentinels sit in a var block, and ErrB counts even though fmt.Errorf builds it.
        val src = """
            package p

            import (
            	"errors"
            	"fmt"
            )

            var (
            	ErrA = errors.New("a")
            	ErrB = fmt.Errorf("b %d", 2)
            )

            func join(e1, e2 error) error { return errors.Join(e1, e2) }

            type PathErr struct{}

            func (PathErr) Error() string { return "path" }

            func as(err error) bool {
            	var pe *PathErr
            	return errors.As(err, &pe)
            }

            func msg(name string) error { return fmt.Errorf("bad %s", name) }
        """.trimIndent() + "\n"
        val report = GoErrorChainAnalyzer.analyze("q.go", src)
        assertEquals(listOf("ErrA" to 9, "ErrB" to 10), report.sentinels.map { it.name to it.line })
        // errors.Join counts as a wrap and lists its arguments.
        assertEquals(listOf(GoErrorSite("wrap", 13, "errors.Join", "e1, e2")), report.wraps)
        // A value-receiver Error method with no Unwrap reports only 'implements error'.
        assertEquals(listOf(GoErrorSite("custom_type", 17, "PathErr", "implements error")), report.customTypes)
        assertEquals(listOf(GoErrorSite("check_as", 21, "&pe", "errors.As(..., &pe)")), report.checks)
        // msg formats name with %s, and name is a string, not an error, so it is not listed as
        // dropped.
        assertEquals(emptyList(), report.droppedWraps)
    }
}
