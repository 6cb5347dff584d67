/*
 * Connect failure with fixed error id 301; only the constructor taking a message is public, so
 * callers must supply text.
 */
package progress.message.gr;

import progress.message.client.EConnectFailure;

public class ERouterAuthenticationFailure extends EConnectFailure
{
    private static final int ERROR_ID = 301;
    
    private ERouterAuthenticationFailure()
    {
        super(ERROR_ID);
    }
    
    
    public ERouterAuthenticationFailure(String s) 
    {
        super(ERROR_ID,s);
    }

}
