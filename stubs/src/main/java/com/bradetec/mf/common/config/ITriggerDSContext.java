// Stand-in for the directory service's ITriggerDSContext (outside code we do not have).
package com.bradetec.mf.common.config;

import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.IDirIdentity;

/**
 * The directory service as seen by a trigger: read, update and delete elements and directories.
 */
public interface ITriggerDSContext
{
    /** A writable copy of the element, or null if there is none. */
    IDirElement getElement(String name) throws DirectoryServiceException;

    IDirElement[] getElements(Query query, boolean forUpdate) throws DirectoryServiceException;

    IElementIdentity[] listElements(String directory) throws DirectoryServiceException;

    IDirIdentity[] listDirectories(String directory) throws DirectoryServiceException;

    boolean directoryExists(String directory) throws DirectoryServiceException;

    void setElement(IDeltaElement delta) throws DirectoryServiceException;

    void setElement(IDeltaElement delta, boolean fireTriggers) throws DirectoryServiceException;

    void deleteElement(String name) throws DirectoryServiceException;

    void deleteDirectory(String directory) throws DirectoryServiceException;

    void logMessage(String message, Throwable exception, int severityLevel);
}
