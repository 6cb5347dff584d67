package progress.message.jimpl;

/**
 * A message selector evaluated on the client.
 */
public interface IMessageSelector
{
    /**
     * @return true if the message satisfies the selector
     */
    public boolean match(javax.jms.Message message);
}
