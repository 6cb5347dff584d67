// Stand-in for the directory service's change notification to containers (outside code we do not have).
package com.bradetec.mf.common.dirconfig;

import com.bradetec.mf.common.config.impl.DeltaElement;
import com.bradetec.mf.common.config.impl.Element;

/**
 * Told of every element stored or deleted in the {@link InMemoryDirectory}.
 */
public interface IDirectoryListener
{
    /**
     * @param changeType 0 created, 1 updated, 2 deleted
     * @param before the element before the change (null when created)
     * @param after the element after the change (null when deleted)
     * @param delta the changes (updates only)
     */
    void elementChanged(short changeType, Element before, Element after, DeltaElement delta);

    /** A file of the directory's file system was written or deleted. */
    void fileChanged(String logicalPath);
}
