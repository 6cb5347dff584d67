// Stand-in for the management framework's IEmptyArray (outside code we do not have).
package com.bradetec.mx.util;

public interface IEmptyArray
{
}
