package progress.message.zclient;

public interface IDebugCallback
{
}
