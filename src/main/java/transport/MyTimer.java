package transport;

import java.util.Vector;

/**
 * Class used by the Transport class to experiment with network
 * timeouts.  (A timeout is when you wait too long for an acknowledgement.)
 * 
 */
class MyTimer implements Runnable {
	/**
	 * what to synchronize on when handling actions.
	 */
	Object monitor;

	/** the list of actions (times must be increasing) */
	Vector<ScheduledAction> actions;

	/** whether we are still running */
	boolean active;

	/**
	 * create a timer.
	 */
	public MyTimer(Object monitor) {
		this.monitor = monitor;
		actions = new Vector<ScheduledAction>();
		active = true;
		// The timer gets its own daemon thread, so a pending timeout never keeps the JVM alive.
		Thread t = new Thread(this);
		t.setDaemon(true);
		t.start();
	}

	/**
	 * request the timer no longer be active.
	 */
	public synchronized void stop() {
		active = false;
	}

	/**
	 * schedule an action, keeping the list ordered by time.
	 */
	public synchronized void schedule(TimeoutAction a, long millis) {
		long then = System.currentTimeMillis() + millis;
		int i;
		// Finds the first entry due at or after "then". A new action due at the same time as
		// existing ones is placed before them.
		for (i = 0; i < actions.size()
				&& actions.elementAt(i).time < then; i++) {
		}
		actions.insertElementAt(new ScheduledAction(then, a), i);
		// Wakes getFirst so it recomputes its wait if this action is now the earliest.
		notify();
	}

	/**
	 * wait until the first action is ready, or we are stopped.
	 * 
	 * @return the action, or null if we have been stopped.
	 */
	synchronized TimeoutAction getFirst() throws InterruptedException {
		// Each loop pass re-reads the head, so an early wakeup or a newly scheduled earlier action
		// is handled.
		while (active) {

			if (actions.isEmpty()) {
				wait();
				continue;
			}

			long now = System.currentTimeMillis();
			long when = actions.elementAt(0).time;
			long delta = when - now;
			if (delta <= 0) {
				// we got the first one, remove and return.
				return actions.remove(0).action;
			}
			// not there yet.
			wait(delta);
		}
		return null;
	}

	/**
	 * cancel an action (remove it). Only works for subsequent timeouts; if the
	 * action is already running, this will have no effect.
	 */
	public synchronized void cancel(TimeoutAction a) {
		// Matches by identity and removes only the first entry for this action.
		for (int i = 0; i < actions.size(); i++) {
			if (actions.elementAt(i).action == a) {
				actions.remove(i);
				break;
			}
		}
	}

	/**
	 * handle timeouts.
	 */
	public void run() {
		try {
			for (;;) {
				TimeoutAction a = getFirst();
				if (a == null) {
					// we've been halted.
					break;
				}
				// The action runs after getFirst has released the timer lock. Transport takes its
				// own lock and then the timer's in setTimeout, so holding both here in reverse
				// order could deadlock.
				synchronized (monitor) {
					a.timeoutAction();
				}
			}
		} catch (Exception e) {
			// Any exception from an action ends this thread, and no later timeout fires.
			System.err.println("MyTimer: " + e);
		}
	}

}
