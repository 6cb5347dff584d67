package com.bradetec.interceptor.pointcuts;

import com.bradetec.interceptor.IPointCut;
import com.bradetec.interceptor.SimpleContext;

/**
 * This is a convenience class that implements empty methods for all methods
 * in IPointCut that are relevant for HTTP. It can be extended to override
 * only those methods that are applicable to the interceptor it represents.
 */
public abstract class HTTPPointCut implements IPointCut
{
    /**
     * No-op defaults, so an HTTP interceptor overrides only the requests or responses it handles.
     */
    public void onServerRequest(SimpleContext context){}
    public void onServerResponse(SimpleContext context){}
    public void onClientRequest(SimpleContext context){}
    public void onClientResponse(SimpleContext context){}
}
