package com.bradetec.ws.security.wss4j;

/**
 * Interface for callback class for Outbound messages.
 * 
 */

interface SonicWSOutboundCallback {
    /**
     * Associate passwords with used id.
     * 
     * @param userName The user name
     * @param password Password associated with user name
     */ 
    public void setPassword(String userName, String password);

    /**
     * Set the key.
     * 
     * @param key byte[].
     */ 
    public void setKey(byte[] key);
}
