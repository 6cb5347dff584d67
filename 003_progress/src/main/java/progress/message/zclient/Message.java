package progress.message.zclient;

public class Message implements IMessage
{
}
