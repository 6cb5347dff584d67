// Stand-in for the management framework's AttributeMapImpl (outside code we do not have).
package com.bradetec.mx.config.impl;

public class AttributeMapImpl
{
}
