package progress.message.zclient;

public interface IResumeCredentials
{
    /**
     * Both values are read as a pair when a connection is resumed.
     */
    long getResumeSocketId();

    long getClientResumeSeqNr();
}
