/*
 * Frame for the STOMP command, reusing all connect-frame handling from StompConnectMessage.
 */
package progress.message.broker.stomp.proto;

import org.springframework.messaging.simp.stomp.StompCommand;

public class StompStompMessage extends StompConnectMessage {
    public StompStompMessage() {
        super(StompCommand.STOMP);
    }
}
