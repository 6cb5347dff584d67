package progress.message.zclient;

public interface IAckCommitListener 
{
}
