package com.bradetec.security.pcs;

public class PluggableSecureInputStream
{
}
