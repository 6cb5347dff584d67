package progress.message.jimpl;

/**
 * Told when a session of a server session pool has delivered its messages
 * and may be given back to the pool.
 */
public interface IServerSessionReleaseListener
{
    /**
     * Receives the session that has finished delivering and may be returned to the pool.
     */
    public void okToClose(Session session);
}
