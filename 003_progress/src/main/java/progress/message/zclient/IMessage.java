package progress.message.zclient;

public interface IMessage 
{
}
