package net.schedule;

import net.conf.Props;

/**
 * The program's start: creates the task named by task.class in conf/config.properties and starts
 * it every task.interval milliseconds while it is not running. Ending the program stops it.
 */
public class Scheduler {

	public static void main(String[] args) throws Exception {
		Props props = Props.loadProperties("conf/config.properties");
		final TaskAbstract task = (TaskAbstract) Class.forName(props.getString("task.class")).newInstance();
		task.taskId = props.getString("task.id");
		long interval = Long.parseLong(props.getString("task.interval"));

		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				task.stop();
			}
		});
		while (true) {
			if (!task.isRunning())
				task.start();
			Thread.sleep(interval);
		}
	}
}
