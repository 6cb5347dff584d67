/*
 * Callbacks for STOMP messages received and sent; StompBrokerConnection implements both as no-ops.
 */
package progress.message.broker.stomp;

import progress.message.broker.stomp.proto.StompMessage;

public interface IStompMessageListener
{
    void messageReceived(StompMessage message);

    void messageSent(StompMessage message);
}
