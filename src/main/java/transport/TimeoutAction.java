package transport;

/**
 * The interface used for timing out an action.
 * see ScheduledAction.
 */
public interface TimeoutAction {
	/**
	 * Called on the timer thread while holding the owning Transport's lock.
	 */
	public void timeoutAction();

}
