package com.bradetec.net.http;

public class HttpRemoteBrokerFactory
{
}
