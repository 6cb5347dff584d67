// Stand-in for the management API's IMgmtMapBase (outside code we do not have).
package com.bradetec.ma.mgmtapi.config;

import java.util.List;

/**
 * A keyed collection inside a bean.
 */
public interface IMgmtMapBase extends IMgmtBase
{
    List getKeyNames() throws MgmtException;
}
