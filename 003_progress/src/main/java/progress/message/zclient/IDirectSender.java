package progress.message.zclient;

public interface IDirectSender
{
}
