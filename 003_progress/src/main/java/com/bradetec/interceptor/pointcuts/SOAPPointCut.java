package com.bradetec.interceptor.pointcuts;

import com.bradetec.interceptor.IPointCut;
import com.bradetec.interceptor.SimpleContext;

/**
 * This is a convenience class that implements empty methods for all methods
 * in IPointCut that are relevant for SOAP. It can be extended to override
 * only those methods that are applicable to the interceptor it represents.
 */
public abstract class SOAPPointCut implements IPointCut
{
    /**
     * No-op defaults for the inbound and outbound security and reliable-messaging handler hooks.
     */
    public void beforeInboundSecurityHandler(SimpleContext context) {}
    public void afterInboundSecurityHandler(SimpleContext context) {}
    public void beforeInboundRMHandler(SimpleContext context) {}
    public void afterInboundRMHandler(SimpleContext context) {}
    /**
     * The lowercase "outbound" in this name is part of the method name; an override must match it
     * exactly or it will not take effect.
     */
    public void beforeoutboundSecurityHandler(SimpleContext context) {}
    public void afterOutboundSecurityHandler(SimpleContext context) {}
    public void beforeOutboundRMHandler(SimpleContext context) {}
    public void afterOutboundRMHandler(SimpleContext context) {}
}
