/*
 * Checks ThreadSleeper.sleep(timeout, interval) in both outcomes: true once condition() turns
 * false, false when the timeout passes first.
 */
package jp.drareria.utilities;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ThreadSleeperTest {

    @Test
    public void sleepEndsWhenTheConditionTurnsFalseOrAtTheTimeout() {
        AtomicInteger checks = new AtomicInteger();
        assertTrue(new ThreadSleeper() {
            public boolean condition() {
                // True on the first two checks and false on the third, so sleep stops after
                // exactly three checks.
                return checks.incrementAndGet() < 3;
            }
        }.sleep(10000, 10));
        assertEquals(3, checks.get());

        long start = System.currentTimeMillis();
        assertFalse(new ThreadSleeper() {
            public boolean condition() {
                return true;
            }
        }.sleep(100, 20));
        // At least the full 100 ms timeout passed before false came back.
        assertTrue(System.currentTimeMillis() - start >= 100);
    }
}
