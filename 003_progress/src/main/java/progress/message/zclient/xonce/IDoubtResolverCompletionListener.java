package progress.message.zclient.xonce;

import progress.message.zclient.Connection;

public interface IDoubtResolverCompletionListener
{
    void completed(Connection arg0, int arg1);

    void completed(Object arg0, int arg1);
}
