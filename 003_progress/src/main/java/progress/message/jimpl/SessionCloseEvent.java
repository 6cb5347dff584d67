package progress.message.jimpl;

import java.util.EventObject;

/**
 * Sent to a session's EventHandlers when the session closes; the source is
 * the session.
 */
public class SessionCloseEvent extends EventObject
{
    private static final long serialVersionUID = 1L;

    public SessionCloseEvent(Session session) {
        super(session);
    }

    public Session getSession() {
        // The cast holds because the constructor only takes a Session as the source.
        return (Session)getSource();
    }
}
