// Stand-in for the management framework's LicenseDecoder (outside code we do not have).
package com.bradetec.mf.common.license;

public class LicenseDecoder
{
}
