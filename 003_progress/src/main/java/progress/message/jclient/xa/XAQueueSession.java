package progress.message.jclient.xa;

public interface XAQueueSession extends javax.jms.XAQueueSession
{
}
