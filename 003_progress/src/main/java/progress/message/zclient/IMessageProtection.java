package progress.message.zclient;

public interface IMessageProtection 
{
}
