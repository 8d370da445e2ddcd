package unnamed;

/**
 * Can be used in a Scheduler to execute repetitive or timed tasks.
 *
 */
public interface Task {
	/**
	 * Receives a Scheduler call
	 *
	 * @return true to remove the task from the scheduler
	 */
	boolean execute(int taskHash);

	/**
	 * Called whenever the task leaves a scheduler, by cancel, by finishing, or by expiry.
	 */
	void onRemoved(int taskHash);
}
