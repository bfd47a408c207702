// Stand-in of Paper's scheduler task type; not the real Paper.
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {

    /**
     * Paper's cancel returns a CancelledState; here it returns nothing.
     */
    void cancel();
}
