/*
 * Connect failure with fixed error id 302; the no-argument constructor is private, so callers must
 * give a message.
 */
package progress.message.gr;

import progress.message.client.EConnectFailure;

public class EAlreadyConnecting extends EConnectFailure
{
    private static final int ERROR_ID = 302;
    
    private EAlreadyConnecting()
    {
        super(ERROR_ID);
    }
    
    
    public EAlreadyConnecting(String s) 
    {
        super(ERROR_ID,s);
    }

}
