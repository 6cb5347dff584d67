// Stand-in for the management framework's Version (outside code we do not have).
package com.bradetec.mf.common;

public class Version
{
}
