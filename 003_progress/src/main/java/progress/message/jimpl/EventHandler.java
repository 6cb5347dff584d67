package progress.message.jimpl;

import java.util.EventObject;

/**
 * Told of a session's events (see Session.addEventHandler), such as its
 * close (SessionCloseEvent).
 */
public interface EventHandler
{
    /**
     * Receives the event object, for example a SessionCloseEvent when the session closes.
     */
    public void handleEvent(EventObject event);
}
