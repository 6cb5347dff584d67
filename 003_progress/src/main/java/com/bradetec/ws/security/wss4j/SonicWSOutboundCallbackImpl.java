package com.bradetec.ws.security.wss4j;

import com.bradetec.ws.axis.DebugObjects;

import java.io.IOException;
import java.util.HashMap;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.ws.security.WSPasswordCallback;

/**
 * Define callback class for Sonic Outbound messages.
 * 
 */

class SonicWSOutboundCallbackImpl implements CallbackHandler,
                                             SonicWSOutboundCallback {

    /**
     * HashMap. to store mapping bwtween user name and password.
     */
    HashMap userInfoMap = new HashMap();
    
    /**
     * Byte[] to store the key.
     */
    byte[] m_key;
    
    /** Implements the handle() method of interface CallbackHandler
     * @param callbacks Array of callbacks
     * @exception IOException
     * @exception UnsupportedCallbackException
     */
    public void handle (Callback[] callbacks)
        throws IOException, UnsupportedCallbackException {
        
        // Every callback must be a WSPasswordCallback; the first other type aborts the whole array
        // with UnsupportedCallbackException, and earlier callbacks stay filled.
        for (int i = 0; i < callbacks.length; i++) {
            if (callbacks[i] instanceof WSPasswordCallback) {
                
                WSPasswordCallback pc = (WSPasswordCallback)callbacks[i];
                if(DebugObjects.getHandlerDebug().getDebug()) {
                    String s = null;
                    int usage = pc.getUsage();
                    if (usage == WSPasswordCallback.UNKNOWN) {
                        s = "WSPasswordCallback.UNKNOWN";
                    } else if (usage == WSPasswordCallback.DECRYPT) {
                        s = "WSPasswordCallback.DECRYPT";
                    } else if (usage == WSPasswordCallback.USERNAME_TOKEN) {
                        s = "WSPasswordCallback.USERNAME_TOKEN";
                    } else if (usage == WSPasswordCallback.SIGNATURE) {
                        s = "WSPasswordCallback.SIGNATURE";
                    } else if (usage == WSPasswordCallback.KEY_NAME) {
                        s = "WSPasswordCallback.KEY_NAME";
                    } else {
                        s = "WSPasswordCallback.???";
                    }
                    DebugObjects.getHandlerDebug().debug(s + ": Identifer = "
                                                         + pc.getIdentifer());
                }
                
                /* Encryption case
                 * To set the key */
                if(pc.getUsage() == WSPasswordCallback.KEY_NAME ){
                    // The same key is handed to every KEY_NAME callback whatever its identifier;
                    // if setKey was never called this passes null.
                    pc.setKey(m_key);
                }else{
                    /* find in the map the password corresponding
                     * to username and set it in the password 
                     * callback.
                     */
                    String user = pc.getIdentifer();
                    // An identifier with no entry in the map gives a null password, passed on
                    // unchanged, and the failure shows up later in the library.
                    String password = (String)userInfoMap.get(user);
                    pc.setPassword(password);
                    
                    // This debug call is not guarded by getDebug(), unlike the usage trace above.
                    DebugObjects.getHandlerDebug().debug("User: " + user);
                }
                
            } else {
                throw new UnsupportedCallbackException
                    (callbacks[i], "WSSOutboundHandler: " +
                     "Unrecognized Callback");
            }
        }
        
    }
    
    
    /**
     * Associate a password with used id.
     * @param userName The user name
     * @param password Password associated with user name
     */
    
    public void setPassword (String userName, String password) {
        
        // A second call for the same user name replaces the earlier password; a null user name is
        // a valid key here.
        userInfoMap.put (userName, password); 
        
    }
    
    /**
     * Set the key.
     * @param password byte[].
     */
    
    
    public void setKey (byte[] password) {
        // The array is stored by reference, so later changes by the caller to it are seen by
        // handle().
        m_key = password;
    }
}
