package progress.message.jimpl;

public class QueueSender extends MessageProducer implements javax.jms.QueueSender
{
}
