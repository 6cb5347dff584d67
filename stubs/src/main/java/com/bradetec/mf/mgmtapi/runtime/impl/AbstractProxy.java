// Stand-in for the management framework's AbstractProxy (outside code we do not have).
package com.bradetec.mf.mgmtapi.runtime.impl;

public class AbstractProxy
{
}
