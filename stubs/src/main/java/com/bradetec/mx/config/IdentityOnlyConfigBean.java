// Stand-in for the management framework's IdentityOnlyConfigBean (outside code we do not have).
package com.bradetec.mx.config;

public class IdentityOnlyConfigBean
{
}
