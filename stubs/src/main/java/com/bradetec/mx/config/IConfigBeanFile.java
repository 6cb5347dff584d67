// Stand-in for the management framework's config API IConfigBeanFile (outside code we do not have).
package com.bradetec.mx.config;

/**
 * A bean that stands for a file of the directory's file system.
 */
public interface IConfigBeanFile extends IConfigBean
{
    /** The file's contents. */
    byte[] getContents() throws ConfigServiceException;
}
