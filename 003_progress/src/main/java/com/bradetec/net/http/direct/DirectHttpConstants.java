package com.bradetec.net.http.direct;

import com.bradetec.net.http.HttpConstants;

/**
 * Constants of the direct HTTP protocols (plain, SOAP and WS); the protocol
 * specific constant classes extend this.
 */
public class DirectHttpConstants extends HttpConstants
{
}
