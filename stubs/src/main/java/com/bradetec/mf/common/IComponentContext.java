// Stand-in for the management framework's IComponentContext, the container's services for a component (outside code we do not have).
package com.bradetec.mf.common;

import javax.naming.Context;

import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.metrics.manager.impl.MetricsManager;
import com.bradetec.mf.common.runtime.ICanonicalName;
import com.bradetec.mf.common.runtime.INotification;

/**
 * What the container offers a component it hosts: its configuration (and that of the elements it
 * names), change notification, logging, management notifications and error conditions.
 * Severity levels, as the broker's Config names them: 0 unknown, 1 severe, 2 warning, 3 info,
 * 4 config, 5 fine, 6 finer, 7 finest (also trace).
 */
public interface IComponentContext
{
    /** The component's own configuration element. */
    IElement getConfiguration(boolean listenForChanges);

    /** The configuration element of that name, or null. */
    IElement getConfiguration(String configID, boolean listenForChanges);

    /** The elements of those names, in that order (null where there is none). */
    IElement[] getConfigurations(String[] configIDs, boolean[] listenForChanges);

    /** The elements directly in the directory. */
    IElement[] getConfigurations(String directory, boolean listenForChanges);

    /** Stores a runtime element (one the component writes, not one it is configured from). */
    void setRuntimeConfiguration(IDirElement element);

    /** Calls the attribute change handlers for the configuration changes received. */
    void fireAttributeChangeHandlers();

    /** Watches a file of the directory's file system; returns its element, or null. */
    IElement registerFileChangeInterest(String logicalPath);

    /** A JNDI context over the domain's administered objects (under /_MFContext). */
    Context getInitialContext();

    ICanonicalName getComponentName();

    void logMessage(String message, int severityLevel);

    void logMessage(String message, Throwable exception, int severityLevel);

    void logMessage(Throwable exception, int severityLevel);

    INotification createNotification(short category, String subCategory, String eventName, int severityLevel);

    void sendNotification(INotification notification);

    /** Records an error condition of the component and logs it. */
    void registerErrorCondition(String errorDescription, int severityLevel);

    /** Keeps the component's metrics, which its getMetricsData and getEnabledMetrics operations read. */
    void setMetricsManager(MetricsManager metricsManager);

    MetricsManager getMetricsManager();

    /** Stops and destroys the component, then loads and starts it again. */
    void restartContainer() throws Exception;
}
