/*
 * Callback interface whose single method receives a message id through updRedelivDone.
 */
package progress.message.broker;

public interface IDBUpdRedelivListener 
{
    public void updRedelivDone(long msgId);
}
