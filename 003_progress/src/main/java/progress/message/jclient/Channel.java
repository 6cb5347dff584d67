package progress.message.jclient;

/**
 * A channel: a large transfer (a file, say) that is sent as many messages
 * and can be resumed after a failure. Channel support is installed
 * separately.
 */
public interface Channel
{
}
