// Stand-in for the management framework's config API IConfigElement (outside code we do not have).
package com.bradetec.mx.config;

/**
 * An element of the configuration store seen through the configuration API: a named attribute
 * map of a type.
 */
public interface IConfigElement extends IAttributeMap
{
    /** The full name (path) of the element, e.g. "/mq/brokers/Broker1". */
    String getName();

    /** Renames the element (takes effect when stored). */
    void setName(String name) throws ConfigServiceException;

    IConfigType getConfigType();

    IConfigServer getConfigServer();

    /** Rereads the element from the store. */
    void refresh() throws ConfigServiceException;
}
