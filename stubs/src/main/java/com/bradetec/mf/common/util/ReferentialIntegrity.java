// Stand-in for the management framework's ReferentialIntegrity (outside code we do not have).
package com.bradetec.mf.common.util;

public class ReferentialIntegrity
{
}
