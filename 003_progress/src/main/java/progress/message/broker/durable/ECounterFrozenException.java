/*
 * Checked exception with no message or fields; its type is the signal.
 */
package progress.message.broker.durable;

public class ECounterFrozenException extends Exception {

    public ECounterFrozenException() {
        super();
    }
}
