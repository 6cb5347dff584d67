package com.bradetec.net.http;

/**
 * Configuration reader used when no store is configured: the configuration
 * comes from the broker's own settings (files).
 */
public class XmlConfigFileReader extends XmlConfigReader
{
    /**
     * Adds no state or behaviour to XmlConfigReader.
     */
    public XmlConfigFileReader()
    {
        super();
    }
}
