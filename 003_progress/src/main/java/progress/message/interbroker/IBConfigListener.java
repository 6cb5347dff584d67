/*
 * Receives the non-routing change events that IBConfigBean fires.
 */
package progress.message.interbroker;

import java.util.EventListener;

public interface IBConfigListener
    extends EventListener
{
    void IBConfigChanged(IBConfigEvent evt);
}
