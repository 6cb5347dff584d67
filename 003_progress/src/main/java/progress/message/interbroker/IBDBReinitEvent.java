/*
 * A config event that carries only its source bean, start time and vtime; its process hook and its
 * database-update hook both do nothing.
 */
package progress.message.interbroker;

import progress.message.broker.BrokerDatabase;
import progress.message.db.EDatabaseException;

public final class IBDBReinitEvent extends IBConfigEvent

{
    
    public IBDBReinitEvent(IBConfigBean source, long starttime, int vtime)
    {    
        super( source, starttime, vtime, null, null);
	}

    void  callProcessMethod(IBConfigBeanCache cache)
    { 
       // do nothing
    }

    void  executeDBUpdate(BrokerDatabase db)
      throws EDatabaseException
    { 
       // do nothing
    }
	
}
