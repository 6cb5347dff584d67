package com.bradetec.ws.security.policy.model;

public class TransportToken
{
}
