/*
 * Callback that expireAndCleanMsgsBatchTx invokes for a deleted undeliverable-message entry,
 * passing message id, subscriber id and JMS type.
 */
package progress.message.dbq;

public interface IDbUndelMsgDeleteListener
{
    public void onUndelMsgDelete(long msgId, long subId, int jmsType);
}
