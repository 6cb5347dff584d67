package progress.message.zclient;

/**
 * Marker interface: it declares no methods, so implementing it only tags a type.
 */
public interface ISecurityCache
{
}
