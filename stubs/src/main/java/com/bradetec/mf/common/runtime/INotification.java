// Stand-in for the management framework's INotification (outside code we do not have).
package com.bradetec.mf.common.runtime;

/**
 * A management notification built by a component (see
 * IComponentContext.createNotification) and then sent with IComponentContext.sendNotification.
 */
public interface INotification
{
    /** Names of the notification categories, by category number. */
    String[] CATEGORY_TEXT = { "Configuration", "System", "Application", "Security" };

    /** Names of the severity levels, by level number. */
    String[] SEVERITY_TEXT = { "Unknown", "Severe", "Warning", "Info" };

    short getCategory();

    String getSubCategory();

    String getEventName();

    int getSeverityLevel();

    /** The notification type: category text, sub-category and event name joined by '.'. */
    String getType();

    void setAttribute(String name, Object value);

    Object getAttribute(String name);

    /** 0: the notification is not written to the container log; 1: it is. */
    void setLogType(short logType);

    short getLogType();
}
