package com.bradetec.net.http;

/**
 * Reads the XML configuration of the HTTP direct acceptors and routings. The
 * configuration manager creates it by class name (a reader for the management
 * framework's store) or uses the file reader.
 */
public class XmlConfigReader
{
    /**
     * Has no arguments, so it can be created by class name.
     */
    public XmlConfigReader()
    {
    }
}
