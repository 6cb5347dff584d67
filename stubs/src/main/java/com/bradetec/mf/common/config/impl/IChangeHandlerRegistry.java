// Stand-in for the management framework's registry of attribute change handlers (outside code we do not have).
package com.bradetec.mf.common.config.impl;

import java.util.List;

import com.bradetec.mf.common.config.IAttributeChangeHandler;

/**
 * Implemented by the component context: keeps the handlers that attribute sets register, by the
 * element and the place in it that they watch.
 */
public interface IChangeHandlerRegistry
{
    void registerHandler(String elementName, List<Object> path, String attributeName, IAttributeChangeHandler handler);

    void unregisterHandlers(String elementName, List<Object> path);
}
