package progress.message.zclient;

/**
 * A test hook named for a callback code in the DEBUG_CALLBACK setting
 * ("code:classname"); called where the code reaches that point.
 *
 * @see DebugObject#callback(String, int, Object)
 */
public interface IDebugCallback
{
    /**
     * @param name  where the hook is (the calling class or an event name)
     * @param code  the callback code
     * @param data  what the place passes (often an Object[])
     */
    void callback(String name, int code, Object data);
}
