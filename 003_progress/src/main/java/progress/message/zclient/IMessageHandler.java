package progress.message.zclient;

public interface IMessageHandler 
{
}
