package unnamed;

import java.util.Vector;

/**
 * Manages a list of tasks to execute at regular intervals.
 *
 */
public final class TaskScheduler implements ActionHandler, Runnable {
	/** Default scheduler for the application */
	public static final TaskScheduler main;
	/**
	 * The two shared schedulers, each with its own worker thread once started.
	 */
	public static final TaskScheduler background;
	/** Map animations run on the main scheduler. */
	public static final TaskScheduler animationRunner;

	/** Thread that runs the loop */
	private Thread worker;

	/** Elapsed time between the beginning of each execution */
	private static int intervalMs = 50;

	public int runCount;

	/**
	 * Ordered list of the tasks (may have multiples entries for a given class).
	 */

	private final Vector tasks;

	/**
	 * Timing data for each task: id, time of scheduling, initial delay, interval,
	 * timeout, remaining executions and time of the last execution.
	 */

	private Vector taskData;

	/**
	 * Index of the task being executed (useful when a job removes itself or another
	 * job during the execution)
	 */

	private int currentIndex;

	public boolean paused;

	/** Flag to start and stop the loop */
	private boolean running;

	static {
		main = new TaskScheduler();
		background = new TaskScheduler();
		animationRunner = main;

	}

	public TaskScheduler() {
		this.running = false;
		this.runCount = 0;
		this.tasks = new Vector();
		this.taskData = new Vector();
		this.currentIndex = -1;
		new Object();
		DebugConsole.getInstance().setActionHandler(this);
	}

	public final boolean isWorkerThread() {

		return Thread.currentThread() == this.worker ? true : false;
	}

	public final boolean isRunning() {
		return this.worker != null && this.running ? true : false;
	}

	/**
	 * Returns the execution interval in milliseconds.
	 *
	 * @return the execution interval of the timer
	 */
	public static int getInterval() {
		return intervalMs;
	}

	/** True when no task is waiting in this scheduler. */
	public final boolean isIdle() {
		return this.tasks.isEmpty();
	}

	/** Ads a new task + data to the scheduler */
	public final void schedule(Task task, int taskHash) {
		schedule(task, taskHash, -1L);
	}

	public final void schedule(Task task, int taskHash, long timeoutShort) {
		schedule(task, taskHash, timeoutShort, -1L);
	}

	public final void schedule(Task task, int taskHash, long timeoutShort, long intervalMs) {
		enqueue(task, taskHash, timeoutShort, intervalMs, -1L, -1);
	}

	public final void schedule(Task task, int taskHash, long timeoutShort, long intervalMs, int executeTimes) {
		enqueue(task, taskHash, timeoutShort, intervalMs, -1L, executeTimes);
	}

	private void enqueue(Task task, int taskHash, long timeoutShort, long intervalMs, long timeoutLong,
			int executeTimes) {
		long currentTime = System.currentTimeMillis();
		// Timing slots: [0] id, [1] enqueue time, [2] initial delay, [3] interval, [4] long
		// timeout, [5] remaining runs, [6] last run. -1 means unset; remaining -1 counts down
		// without ever reaching 0, so it never ends.
		long[] taskTiming = new long[] { (long) taskHash, currentTime, timeoutShort,
				intervalMs, -1L, (long) executeTimes, -1 };

		this.tasks.addElement(task);
		this.taskData.addElement(taskTiming);
	}

	/**
	 * Removes the specified task from the scheduler list
	 */
	public final boolean cancel(Task task) {
		boolean removed = false;

		int idx;
		while ((idx = this.tasks.indexOf(task)) != -1) {
			long[] taskTiming = (long[]) this.taskData.elementAt(idx);
			this.tasks.removeElementAt(idx);
			this.taskData.removeElementAt(idx);
			task.onRemoved((int) taskTiming[0]);

			// Shifts the running index back so the loop in run does not skip the next task.
			if (idx <= this.currentIndex) {
				--this.currentIndex;
			}

			removed = true;
		}

		return removed;
	}

	/**
	 * Removes the first entry of the specified task with the given id
	 */
	public final boolean cancelById(Task task, int taskHash) {
		boolean removed = false;

		// As in cancel, currentIndex is shifted back so the loop in run does not skip a task.
		for (int i = 0; i < this.tasks.size(); ++i) {
			long[] taskTiming = (long[]) this.taskData.elementAt(i);
			Task currentTask = (Task) this.tasks.elementAt(i);
			if (taskTiming[0] == (long) taskHash && currentTask.equals(task)) {
				this.tasks.removeElementAt(i);
				this.taskData.removeElementAt(i);
				task.onRemoved((int) taskTiming[0]);
				if (i <= this.currentIndex) {
					--this.currentIndex;
				}
				removed = true;
				break;
			}
		}

		return removed;
	}

	private void removeAt(Task task) {
		long[] taskTiming = (long[]) this.taskData.elementAt(this.currentIndex);
		this.tasks.removeElementAt(this.currentIndex);
		// Post-decrement, so the ++ at the end of the loop lands on the element that moved into
		// this slot.
		this.taskData.removeElementAt(this.currentIndex--);
		task.onRemoved((int) taskTiming[0]);
	}

	public final void clearTasks() {
		if (!this.isRunning()) {
			int size = this.tasks.size();

			for (int i = 0; i < size; ++i) {
				long[] taskTiming = (long[]) this.taskData.elementAt(i);
				((Task) this.tasks.elementAt(i)).onRemoved((int) taskTiming[0]);
			}

			this.tasks.removeAllElements();

			this.taskData.removeAllElements();
		}

	}

	public final int size() {
		return this.tasks.size();
	}

	public final void start() {
		if (!this.running) {
			this.running = true;
			this.runCount = 0;
			this.worker = new Thread(this);
			this.worker.start();
		}

	}

	/** Kills the timer. */
	public final void stop() {
		this.running = false;
	}

	public final void run() {
		while (this.running) {
			Boolean getRidOfTask = null;
			long timeStart = System.currentTimeMillis();

			if (!this.tasks.isEmpty() && !this.paused) {
				this.currentIndex = 0;

				while (true) {
					if (this.currentIndex >= this.tasks.size()) {

						this.currentIndex = -1;
						break;
					}

					Task task = null;
					try {
						task = (Task) this.tasks.elementAt(this.currentIndex);

						long now = System.currentTimeMillis();
						long[] taskTiming = (long[]) this.taskData.elementAt(this.currentIndex);
						if (taskTiming[2] == -1L || now - taskTiming[1] >= taskTiming[2]) {
							if (taskTiming[3] == -1L || now - taskTiming[6] >= taskTiming[3]) {
								if (taskTiming[4] != -1L && now - taskTiming[1] > taskTiming[4]) {
									this.removeAt(task);
								} else if (taskTiming[5] == 0L) {
									this.removeAt(task);
								} else {
									--taskTiming[5];
									taskTiming[6] = now;

									if (task.execute((int) taskTiming[0])
											&& this.taskData.indexOf(taskTiming) == this.currentIndex) {
										this.removeAt(task);
									}
								}
							}
						}
					} catch (Exception e) {
						DebugConsole.logError("Worker Exception " + task, e);
					} catch (Error e) {
						DebugConsole.logError("Worker Error " + task, e);
						if (task != null) {
							// On an Error, the index is reset before cancel so cancel does not
							// adjust it, and the pass ends.
							this.currentIndex = -1;
							this.cancel(task);
						}
						break;
					}

					++this.currentIndex;
				}
			}

			if (this.running) {

				this.runCount = this.runCount < Integer.MAX_VALUE ? this.runCount + 1 : 0;
				long timeConsumed = System.currentTimeMillis() - timeStart;

				try {
					// Sleeps for the rest of the interval, e.g. 50 - 12 = 38 ms, or 1 ms when the
					// pass overran.
					Thread.sleep(this.running && timeConsumed <= intervalMs ? intervalMs - timeConsumed : 1L);
				} catch (InterruptedException e) {
					DebugConsole.logError("", e);
				}
			}
		}

		this.worker = null;
	}

	public final Object onAction(int code, Object data) {
		Object result = "";
		switch (code) {
			case -2:
				int targetSize = this.tasks.size();
				StringBuffer sb = new StringBuffer(
						new StringBuffer("<\u5b9a\u65f6\u4efb\u52a1\u6570").append(targetSize).append("\u4e2a:").toString());

				for (int i = 0; i < targetSize; ++i) {
					StringBuffer stringBuffer;
					(stringBuffer = new StringBuffer(
							this.tasks.elementAt(i).getClass().getName()))
									.append("[")
									.append(((long[]) this.taskData.elementAt(i))[0]).append("];");
					sb.append(stringBuffer);
				}

				sb.append(">");
				result = sb.toString();

				break;
		}

		return result;
	}

}
