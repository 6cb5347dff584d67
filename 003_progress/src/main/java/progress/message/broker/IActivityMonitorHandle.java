/*
 * Extends IIntervalCheck with activity monitoring: querying whether monitoring is enabled,
 * starting and stopping it, marking activity and resetting.
 */
package progress.message.broker;

public interface IActivityMonitorHandle extends IIntervalCheck {

    public boolean isActivityMonitoringEnabled();

    public void startActivityMonitoring();

    public void stopActivityMonitoring();

    public void setActive();

    public void reset();
}
