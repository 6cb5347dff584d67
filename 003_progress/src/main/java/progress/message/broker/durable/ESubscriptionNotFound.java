/*
 * Checked exception carrying only a caller-supplied message and no error code.
 */
package progress.message.broker.durable;

public class ESubscriptionNotFound extends Exception {

    public ESubscriptionNotFound(String message) {
        super(message);
    }
}
