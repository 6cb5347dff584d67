// Stand-in for the management console's IConfigPlugin (outside code we do not have).
package com.bradetec.ma.plugin;

import com.bradetec.mx.config.IConfigServer;

/**
 * A plugin that shows and edits a configuration element of the config server.
 */
public interface IConfigPlugin extends IPlugin
{
    boolean isTemplatePrototype();

    Object createModel(IConfigServer configServer, boolean readOnly);
}
