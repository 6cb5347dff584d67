package progress.message.zclient;

public interface IJobResolver
{
}
