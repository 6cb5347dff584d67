// Stand-in for the management framework's IDeltaElement (outside code we do not have).
package com.bradetec.mf.common.config;

/**
 * The changes made to an element since it was read, as handed to the directory service.
 */
public interface IDeltaElement extends IBasicElement
{
    IDeltaAttributeSet getDeltaAttributes();
}
