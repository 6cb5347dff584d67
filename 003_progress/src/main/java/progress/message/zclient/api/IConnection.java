package progress.message.zclient.api;

/**
 * An empty marker interface; it declares no methods.
 */
public interface IConnection
{
}
