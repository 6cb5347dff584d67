// Stand-in for the management console's IAssociationEditor (outside code we do not have).
package com.bradetec.ma.gui;

import com.bradetec.mx.config.util.SonicFSFileSystem;

/**
 * An editor the console opens for files of the domain's file system.
 */
public interface IAssociationEditor
{
    void aeInit(SonicFSFileSystem fs, String[] args) throws Exception;

    void aeNewFile() throws Exception;

    void aeOpenFile(String path) throws Exception;

    void aeSaveFile() throws Exception;

    void aeSaveAsFile(String path) throws Exception;

    void aeClose();
}
