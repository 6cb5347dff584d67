package com.bradetec.net.http;

public class XmlConfigFileReader
{
}
