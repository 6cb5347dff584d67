package com.bradetec.net.http.direct;

public class DirectHttpInRequest
{
}
