package progress.message.jimpl;

public class QueueSession extends Session implements javax.jms.QueueSession
{
}
