package progress.message.zclient;

public interface IJobCompletionListener
{
}
