package org.xmlsoap.schemas.ws.x2002.x12.secext;

public class ChallengeOrIntegrity
{
}
