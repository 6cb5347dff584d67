// Stand-in for the management console's IPluginContext (outside code we do not have).
package com.bradetec.ma.plugin;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.domain.DomainConnectionModel;

/**
 * What a plugin reaches the console and the domain through.
 */
public interface IPluginContext
{
    IConfigContext getConfigContext();

    IRuntimeContext getRuntimeContext();

    DomainConnectionModel getConnectionInfo();

    MgmtConsole getMgmtConsole();

    /** The console's workspace, which can show a configuration by path. */
    MgmtConsole getWorkspace();

    PluginLibrary getLibrary();
}
