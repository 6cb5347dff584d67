package progress.message.jimpl;

public interface IServerSessionReleaseListener
{
}
