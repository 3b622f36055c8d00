/*
 * Walks ProcessStatus through its states: start moves it to RUNNING, completed, canceled and error
 * end a run, and clear returns it to IDLE. A transition not allowed in the current state must
 * throw IllegalStateException, which the refused helper checks.
 */
package com.torlelin.manager.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ProcessStatusTest {

	@Test
	public void completedRun() {
		ProcessStatus status = new ProcessStatus();
		status.start("admin");
		status.setProgress(50);
		// The snapshot keeps RUNNING after the original completes, so cloneMe returns a separate
		// copy.
		ProcessStatus snapshot = status.cloneMe();
		status.completed();

		assertEquals(ProcessStatus.State.RUNNING, snapshot.getState());
		assertEquals(ProcessStatus.State.COMPLETED, status.getState());
		assertEquals("admin", status.getStartedBy());
		assertNotNull(status.getFinishedAt());

		status.clear();
		assertEquals(ProcessStatus.State.IDLE, status.getState());
		assertNull(status.getStartedBy());
	}

	@Test
	public void canceledRun() {
		ProcessStatus status = new ProcessStatus();
		status.start("admin");
		// cancel only requests cancellation; clear and start stay refused until canceled confirms
		// it.
		status.cancel("other");
		refused(status::clear);
		refused(() -> status.start("admin"));
		status.canceled();

		assertEquals(ProcessStatus.State.CANCELED, status.getState());
		assertEquals("other", status.getCanceledBy());
		status.start("admin");
		// A new start forgets who canceled the previous run.
		assertNull(status.getCanceledBy());
	}

	@Test
	public void refusedTransitions() {
		ProcessStatus status = new ProcessStatus();
		refused(() -> status.cancel("admin"));
		refused(status::canceled);
		refused(status::completed);

		status.start("admin");
		refused(() -> status.start("admin"));
		refused(status::clear);
		refused(status::canceled);

		status.error(new IllegalArgumentException());
		assertEquals(ProcessStatus.State.ERROR, status.getState());
		// getError holds the exception's class name, not the exception itself.
		assertEquals(IllegalArgumentException.class.getName(), status.getError());
	}

	private static void refused(Runnable transition) {
		try {
			transition.run();
			fail("transition accepted");
		} catch (IllegalStateException e) {
			// expected
		}
	}
}
