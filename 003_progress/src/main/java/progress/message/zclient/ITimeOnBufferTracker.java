package progress.message.zclient;

public interface ITimeOnBufferTracker
{
    /**
     * Reading also resets the value, so each call covers only the time since the previous call.
     */
    long getAndResetMaxTimeMs();
}
