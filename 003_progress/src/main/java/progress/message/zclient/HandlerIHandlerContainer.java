package progress.message.zclient;

/**
 * What a subject space holds for a bound subject: the message handler that
 * bound it and the IMessageHandler that handles its messages.
 */
public class HandlerIHandlerContainer
{
    private final MessageHandler m_messageHandler;
    private final IMessageHandler m_handler;

    public HandlerIHandlerContainer(MessageHandler messageHandler, IMessageHandler handler)
    {
        m_messageHandler = messageHandler;
        m_handler = handler;
    }

    public MessageHandler getMessageHandler()
    {
        return m_messageHandler;
    }

    public IMessageHandler getHandler()
    {
        return m_handler;
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof HandlerIHandlerContainer))
            return false;
        HandlerIHandlerContainer c = (HandlerIHandlerContainer) o;
        // Equality uses the identity of both handlers, not their equals(), and hashCode uses
        // identity hashes to match.
        return c.m_messageHandler == m_messageHandler && c.m_handler == m_handler;
    }

    public int hashCode()
    {
        return System.identityHashCode(m_messageHandler) * 31 + System.identityHashCode(m_handler);
    }
}
