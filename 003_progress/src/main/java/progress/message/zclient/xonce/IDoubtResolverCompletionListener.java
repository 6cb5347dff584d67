package progress.message.zclient.xonce;

import java.io.IOException;

/**
 * Told when a doubt resolver has settled its doubts, or failed to.
 */
public interface IDoubtResolverCompletionListener
{
    /** @param status  0 when all doubts were settled */
    void completed(IDoubtResolver resolver, int status);

    /**
     * Reports an I/O failure of the resolution instead of a status.
     */
    void failed(IDoubtResolver resolver, IOException e);
}
