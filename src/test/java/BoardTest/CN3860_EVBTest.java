/*
 * Runs the CN3860_EVB test class through JUnitCore and checks that its eight tests start in
 * DeclaredOrder.TEST_ORDER and all pass.
 */
package BoardTest;

import org.junit.Test;
import org.junit.runner.Description;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

// Runs the board test as main does, against the probe stand-in, without exiting the JVM
public class CN3860_EVBTest {

    @Test
    public void AllBoardTestsPass() {
        List<String> started = new ArrayList<>();
        JUnitCore core = new JUnitCore();
        // The listener records each method name as it starts, so the list holds the actual run
        // order.
        core.addListener(new RunListener() {
            public void testStarted(Description test) {
                started.add(test.getMethodName());
            }
        });
        Result result = core.run(CN3860_EVB.class);
        assertEquals("Board tests run in declared order", CN3860_EVB.DeclaredOrder.TEST_ORDER, started);
        assertEquals("Board tests run", 8, result.getRunCount());
        // The failure list in the message names what failed.
        assertEquals("Board test failures " + result.getFailures(), 0, result.getFailureCount());
    }
}
