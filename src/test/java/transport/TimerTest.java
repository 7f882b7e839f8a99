/*
 * Registers three timeouts out of time order, cancels the middle one, and waits for the latest to
 * fire, then checks that only the two uncancelled actions ran, earliest first.
 */
package transport;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The timer, through setTimeout and cancelTimeout of a protocol object.
 */
@Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class TimerTest {
	@Test
	void runsInTimeOrderAndSkipsCancelled() throws Exception {
		Transport t = new StopWaitSender();
		List<String> ran = new Vector<String>();
		CountDownLatch last = new CountDownLatch(1);

		t.setTimeout(300, () -> { ran.add("late"); last.countDown(); });
		t.setTimeout(100, () -> ran.add("early"));
		TimeoutAction cancelled = () -> ran.add("cancelled");
		t.setTimeout(200, cancelled);
		t.cancelTimeout(cancelled);

		// By the time the 300 ms action has run, the cancelled action's 200 ms slot has passed, so
		// its absence from the list shows the cancel took effect.
		last.await();
		assertEquals(List.of("early", "late"), ran);
	}
}
