/*
 * Exception carrying an int error code from the constants below. DurableTrimOp.doit puts the same
 * constants on its replies, with NO_ERROR (0) for acceptance and UNABLE_TO_COMPLETE (1) for
 * exceptions.
 */
package progress.message.broker.durable;

public class EDurableOperationException extends Exception {
	private int m_errorCode;
	
	public static final int NO_ERROR = 0;
	public static final int UNABLE_TO_COMPLETE = 1;
	public static final int SUBSCRIBER_ACTIVE = 2;
	public static final int MESSAGE_NOT_FOUND = 3;
	public static final int SUBSCRIBER_NOT_FOUND = 4;
	public static final int BROWSER_NOT_FOUND = 5;
    public static final int REQUEST_CANCELLED = 100;
    
    public EDurableOperationException(int errorCode, String msg) {
        super(msg);
        
        m_errorCode = errorCode;
    }

    /**
     * Uses a fixed generic message, so only the code tells failures apart.
     */
    public EDurableOperationException(int errorCode) {
        super("Durable Operation Exception");
        
        m_errorCode = errorCode;
    }

    public int getErrorCode() {
    	return m_errorCode; 
    }
}
