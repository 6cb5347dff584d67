package progress.message.broker;

public class CWADSMessageHandler implements progress.message.zclient.IMessageHandler
{
}
