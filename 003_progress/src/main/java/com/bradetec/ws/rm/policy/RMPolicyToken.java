package com.bradetec.ws.rm.policy;

public class RMPolicyToken
{
}
