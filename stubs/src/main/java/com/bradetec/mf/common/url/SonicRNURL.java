// Stand-in for the management framework's SonicRNURL (outside code we do not have).
package com.bradetec.mf.common.url;

public class SonicRNURL
{
}
