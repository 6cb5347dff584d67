package progress.message.zclient;

public interface IRejectionListener
{
}
