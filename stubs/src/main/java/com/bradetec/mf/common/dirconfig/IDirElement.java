// Stand-in for the directory service's IDirElement (outside code we do not have).
package com.bradetec.mf.common.dirconfig;

import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IElement;

/**
 * An element read from (or to be stored in) the directory service.
 */
public interface IDirElement extends IElement
{
    /**
     * Ends an update: returns the changes made since the element was read (an IDeltaElement) and
     * makes the element read-only.
     */
    IBasicElement doneUpdate();
}
