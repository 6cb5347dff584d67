package org.xmlsoap.schemas.ws.x2004.x09.policy;

public class OperatorContentType
{
}
