package progress.message.broker.stomp.proto;

import org.springframework.messaging.simp.stomp.StompCommand;

/**
 * Base class for all STOMP messages sent by server to client
 */
public abstract class StompServerMessage extends StompMessage {
    /**
     * Base for frames the server sends to a client; the command is fixed at construction.
     */
    public StompServerMessage(StompCommand messageType) {
        super(messageType);
    }
}
