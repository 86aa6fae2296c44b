/*
 * Runs one batch of DiameterClient.main as a scheduled task. isRunning reports true only while
 * that call is in progress, and stop only logs.
 */
package net.fentara;

import net.schedule.TaskAbstract;

public class CallDiameter extends TaskAbstract {
    private boolean running = false;

    @Override
    public void start() {
        try {
            running = true;
            DiameterClient.main();
        } catch (Exception e) {
            System.out.println("[" + taskId + "] " + e.getMessage());

        } finally {
            // Reset in finally, so failures also end the running state.
            running = false;
        }
    }

    @Override
    public void stop() {
        System.out.println("Stop task [" + taskId + "]");
    }

    @Override
    public boolean isRunning() {
        return running;
    }

}
