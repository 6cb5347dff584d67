// Stand-in for the management framework's URLUtil (outside code we do not have).
package com.bradetec.mx.util;

public class URLUtil
{
}
