// Stand-in for the management framework's EntityName (outside code we do not have).
package com.bradetec.mf.common.config.impl;

public class EntityName
{
}
