package progress.message.zclient;

public interface IMessageHandler
{
    /**
     * Takes the session together with the envelope that holds the message.
     */
    void handleMessage(Session arg0, Envelope arg1);
}
