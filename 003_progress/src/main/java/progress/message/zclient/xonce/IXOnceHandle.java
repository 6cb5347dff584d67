package progress.message.zclient.xonce;

import progress.message.msg.IMgram;

public interface IXOnceHandle
{
    long addGuarUGA(long arg0);

    void addInDoubtQMsg(IMgram arg0);

    void addInDoubtQMsg(long arg0);

    long addQueueUGA(long arg0);

    boolean isDNR(IMgram arg0);

    IMgram removeInDoubtQMsg(long arg0);

    /**
     * The result carries the re-enqueue event and the cancelled message ids.
     */
    ReleasedIndoubtQMsgs releaseInDoubtQMsgs();
}
