package transport;

/**
 * This is a class for storing when an action was to be taken and what the
 * action was.
 */
class ScheduledAction {
	/** the time that the action should be performed. */
	long time;

	/** the action to be performed. */
	TimeoutAction action;

	/**
	 * create a scheduled action.
	 */
	public ScheduledAction(long when, TimeoutAction what) {
		// time is an absolute System.currentTimeMillis value, not a delay.
		time = when;
		action = what;
	}

}
