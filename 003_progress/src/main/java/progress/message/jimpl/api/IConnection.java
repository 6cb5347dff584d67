package progress.message.jimpl.api;

/**
 * Marks the client's JMS connection for the client's internal components.
 */
public interface IConnection
{
}
