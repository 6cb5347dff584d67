// Stand-in for the management framework's config API IConfigServer (outside code we do not have).
package com.bradetec.mx.config;

import java.util.Map;
import java.util.Set;

import com.bradetec.mf.common.config.query.Query;

/**
 * The configuration store seen through the configuration API. A transacted server keeps stores
 * and removals until commit (or drops them on rollback); an untransacted one applies them at once.
 */
public interface IConfigServer
{
    IConfigElement loadConfigElement(String path) throws ConfigServiceException;

    /** The beans the query selects. */
    Set loadConfigElements(Query query) throws ConfigServiceException;

    IConfigType loadConfigType(String type, String version) throws ConfigServiceException;

    /** A new (not yet stored) bean. */
    IConfigBean createConfigBean(String path, String type, String version, boolean isPrototype) throws ConfigServiceException;

    void storeConfigElement(IConfigElement element) throws ConfigServiceException;

    /** Stores the elements and removes the paths (which may be null). */
    void storeConfigElements(IConfigElement[] elements, String[] deletePaths) throws ConfigServiceException;

    void removeConfigElement(String path) throws ConfigServiceException;

    boolean pathExists(String path) throws ConfigServiceException;

    void createFolder(String path) throws ConfigServiceException;

    void createFolder(String path, Map metaAttributes, boolean createParents) throws ConfigServiceException;

    /** The names of the elements the query selects. */
    Set listConfigElements(Query query) throws ConfigServiceException;

    /** Renames an element (or a folder with everything in it). */
    void rename(String oldPath, String newPath) throws ConfigServiceException;

    void deleteFolder(String path) throws ConfigServiceException;

    void setMetaAttributes(String path, Map metaAttributes) throws ConfigServiceException;

    /** A new transacted server over the same store. */
    IConfigServer connectTransacted() throws ConfigServiceException;

    boolean isTransacted();

    void commit() throws ConfigServiceException;

    void rollback() throws ConfigServiceException;

    void close();
}
