package com.bradetec.net.http;

/**
 * Thrown when the HTTP Listen Agent cannot be configured.
 * 
 */

public class ConfigurationException extends Exception {

    // Save configuration items as Strings
    private String m_configKey;
    /**
     * Both stay null when the message-only constructor is used.
     */
    private String m_configValue;
    
    /**
     * Constructs a Configuration exception with a message only.
     */
    public ConfigurationException(String nm) {
        super(nm);
    }

    /**
     * Constructs a Configuration Exception from the configure key and value.
     * 
     * @param nm the message that describes the exception
     * @param key the configuration key
     * @param value the configuration value
     */
    public ConfigurationException(String nm, String key, String value) {
        // The key and value are kept as given and may be null.
        super(nm);
        m_configKey = key;
        m_configValue = value;
    }
    /**
     * Returns the configuration key
     * 
     * @return the configuration key
     */
    public String getConfigKey() {
        return (m_configKey);
    }

    /**
     * Returns the configuration value
     * 
     * @return the configuration value as String
     */
    public String getConfigValue() {
        return (m_configValue);
    }

}
