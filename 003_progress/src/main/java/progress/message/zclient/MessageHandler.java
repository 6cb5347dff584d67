package progress.message.zclient;

public class MessageHandler implements IMessageHandler
{
}
