package progress.message.jimpl;

public class QueueBrowser implements javax.jms.QueueBrowser
{
}
