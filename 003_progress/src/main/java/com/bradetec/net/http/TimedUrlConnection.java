package com.bradetec.net.http;

public class TimedUrlConnection
{
}
