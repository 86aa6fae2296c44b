package net.schedule;

/**
 * A task that the Scheduler starts every interval while it is not running.
 */
public abstract class TaskAbstract {

	protected String taskId;

	public abstract void start();

	public abstract void stop();

	public abstract boolean isRunning();
}
