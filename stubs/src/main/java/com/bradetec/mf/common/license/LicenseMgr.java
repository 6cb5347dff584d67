// Stand-in for the management framework's LicenseMgr (outside code we do not have).
package com.bradetec.mf.common.license;

public class LicenseMgr
{
}
