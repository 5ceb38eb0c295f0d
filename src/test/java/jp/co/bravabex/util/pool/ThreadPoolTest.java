/*
 * Runs a throwing task, then a latch task, on a pool of one thread.
 */
package jp.co.bravabex.util.pool;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The pool every server hands its connections to.
 */
public class ThreadPoolTest {

	@Test
	public void aTaskThatThrowsLeavesThePoolRunning() throws Exception {
		// With one thread at most, the second task runs only if the pool is still serving after
		// the first task throws.
		ThreadPool pool = new ThreadPool(1, 1, ThreadPool.DEFAULT_LIFETIME);
		pool.execute(new Runnable() {
			public void run() {
				throw new IllegalStateException("task failed");
			}
		});
		CountDownLatch ran = new CountDownLatch(1);
		pool.execute(ran::countDown);
		assertTrue(ran.await(10, TimeUnit.SECONDS));
	}
}
