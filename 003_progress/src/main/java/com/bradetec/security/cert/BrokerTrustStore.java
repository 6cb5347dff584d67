package com.bradetec.security.cert;

public class BrokerTrustStore
{
}
