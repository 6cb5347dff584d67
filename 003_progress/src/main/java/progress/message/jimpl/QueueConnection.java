package progress.message.jimpl;

public class QueueConnection extends Connection implements javax.jms.QueueConnection
{
}
