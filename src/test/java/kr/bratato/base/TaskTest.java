/*
 * Checks how Task handles cancelling, through a subclass that counts each onCancelled call. A task
 * cancelled before it runs, or one that cancels itself, reports the cancel once. A cancel from
 * another thread ends a long await early. A task whose body threw can be reset with init and then
 * run to the end.
 */
package kr.bratato.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TaskTest {

	/** Counts onCancelled; task() waits up to wait ms, cancels itself or throws, as asked. */
	private static class Counting extends Task {
		long wait;
		boolean cancelItself;
		boolean fail;
		int cancelledCount;

		@Override
		protected void task() {
			if (wait > 0) await(wait);
			if (cancelItself) cancel();
			if (fail) throw new IllegalStateException("task failed");
		}

		@Override
		protected void onCancelled() { cancelledCount++; }
	}

	@Test
	public void reportsCancelOnce() {
		Counting before = new Counting();
		// The cancel comes before run, so run has to notice it at the start; the count must be
		// exactly 1, neither 0 nor 2.
		before.cancel();
		before.run();
		assertEquals(1, before.cancelledCount);

		Counting during = new Counting();
		during.cancelItself = true;
		during.run();
		assertEquals(1, during.cancelledCount);
	}

	@Test
	public void cancelFromAnotherThreadWakesTheWait() throws Exception {
		final Counting task = new Counting();
		// Ten seconds is twice the 5 s bound asserted below, so the test passes only if the other
		// thread's cancel wakes the wait early.
		task.wait = 10000;
		Thread canceller = new Thread(() -> {
			try { Thread.sleep(300); } catch (InterruptedException e) {}
			task.cancel();
		});
		long start = System.currentTimeMillis();
		canceller.start();
		task.run();
		assertTrue(System.currentTimeMillis() - start < 5000);
		canceller.join();
		assertEquals(1, task.cancelledCount);
	}

	@Test
	public void failedTaskLeavesItsLockFree() throws Exception {
		final Counting task = new Counting();
		task.fail = true;
		Thread first = new Thread(() -> {
			try { task.run(); } catch (IllegalStateException e) {}
		});
		first.start();
		first.join();
		// init is called before the second run. That run is on a daemon thread joined for at most
		// 5 s, so a run that never returns fails the test without keeping the JVM alive.
		task.init();
		task.fail = false;
		Thread second = new Thread(() -> task.run());
		second.setDaemon(true);
		second.start();
		second.join(5000);
		assertFalse(second.isAlive());
	}
}
