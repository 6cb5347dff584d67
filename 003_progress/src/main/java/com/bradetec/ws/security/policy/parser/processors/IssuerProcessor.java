package com.bradetec.ws.security.policy.parser.processors;

public class IssuerProcessor
{
}
