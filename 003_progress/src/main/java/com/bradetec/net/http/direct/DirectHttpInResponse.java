package com.bradetec.net.http.direct;

import com.bradetec.net.http.HttpInResponse;

import javax.servlet.http.HttpServletResponse;

/**
 * The response to a direct HTTP inbound request.
 */
public class DirectHttpInResponse extends HttpInResponse
{
    public DirectHttpInResponse(HttpServletResponse res)
    {
        super(res);
    }
}
