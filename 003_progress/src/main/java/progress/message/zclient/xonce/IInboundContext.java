package progress.message.zclient.xonce;

/**
 * An empty marker interface; it declares no methods.
 */
public interface IInboundContext
{
}
