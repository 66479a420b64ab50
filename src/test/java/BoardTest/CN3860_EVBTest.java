package BoardTest;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

import static org.junit.Assert.assertEquals;

// Runs the board test as main does, against the probe stand-in, without exiting the JVM
public class CN3860_EVBTest {

    @Test
    public void AllBoardTestsPass() {
        Result result = JUnitCore.runClasses(CN3860_EVB.class);
        assertEquals("Board tests run", 8, result.getRunCount());
        assertEquals("Board test failures " + result.getFailures(), 0, result.getFailureCount());
    }
}
