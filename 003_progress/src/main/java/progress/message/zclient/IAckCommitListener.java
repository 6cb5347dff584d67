package progress.message.zclient;

public interface IAckCommitListener
{
    void ackCommitted(long arg0);
}
