package progress.message.ft;

import progress.message.broker.EInvalidLogEvent;

/**
 * exception thrown when a Replicated event's type cannot be determined
 */
public class EUnknownReplicatedEventType extends EInvalidLogEvent {

    /**
     * constructor
     */
    protected EUnknownReplicatedEventType(String message) {
        // Declared protected, so only this package and subclasses can create it.
        super(message);
    }
}
