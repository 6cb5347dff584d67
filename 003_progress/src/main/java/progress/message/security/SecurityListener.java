package progress.message.security;

import java.util.EventListener;

/**
  * Listener that is made aware of changes in any SecurityBeans
  * of which it is aware.
  */
public interface SecurityListener extends EventListener
{    
    /**
      * Method that is notified when the cache is updated
      */
    void securityUpdate(SecurityEvent evt);
}
