/*
 * Callback that expireAndCleanMsgsBatchTx invokes for a deleted message body, passing its id and a
 * count.
 */
package progress.message.dbq;

public interface IDbMsgDeleteListener
{
    public void onMsgDelete(long msgId, int count);
}
