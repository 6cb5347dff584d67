/*
 * Unchecked protocol error; as an IllegalStateException it needs no throws clause, so
 * TopicValidator can throw it from plain methods.
 */
package progress.message.broker.protocol.proto;

public class ProtocolException extends IllegalStateException
{
    private static final long serialVersionUID = 1L;

    public ProtocolException()
    {
        super("Generic protocol exception");
    }

    public ProtocolException(String s)
    {
        super(s);
    }
    
    public ProtocolException(Throwable ex)
    {
        super(ex);
    }

}
