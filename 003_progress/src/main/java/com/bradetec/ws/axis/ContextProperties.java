/*
 * Declares only String constants with no behavior. Some values are fully qualified class names,
 * some are COM_SONIC_ tokens, and some are plain words. Because they are compile-time constants,
 * Java copies their values into any class that uses them, so changing a value means recompiling
 * those classes. Values written as class names are ordinary strings, so renaming or moving the
 * named class does not update them.
 */
package com.bradetec.ws.axis;

public interface ContextProperties
{
    /**
     * The "{namespace}" prefix is the form QName.toString gives. The three WSSE_ constants further
     * down repeat this prefix in full, with a local name added, instead of building on this
     * constant.
     */
    public final static String WSSE200212 = "{http://schemas.xmlsoap.org/ws/2002/12/secext}";
    public final static String HTTP_IN_HANDLER = "com.bradetec.net.http.ws.WSHttpProtocolHandler";
    public final static String HTTP_OUT_HANDLER = "com.bradetec.net.http.HttpOutboundHandler";
    public final static String HTTP_OUT_REQUEST = "com.bradetec.net.http.HttpOutRequest";
    public final static String HTTP_OUT_RESPONSE = "com.bradetec.net.http.HttpOutResponse";
    public final static String MGRAM = "progress.message.msg.IMgram";
    /**
     * Unlike the keys around it, this one is an opaque token, not a class name, so it cannot be
     * traced back to a type.
     */
    public static final String RESPONSEMGRAM = "COM_SONIC_RESPONSEMGRAM";
    public static final String LOCK = "com.bradetec.net.http.HttpLock";

    public static final String HTTP_OUT_REQUEST_PROPERTIES = "HTTP_OUT_REQUEST_PROPERTIES";
    public static final String RM_SEND_SEQUENCE_CAPSULE = "com.bradetec.ws.rm.common.SequenceCapsule";
    public static final String RM_RECEIVE_SEQUENCE_CAPSULE = "com.bradetec.ws.rm.common.RxSequenceCapsule";
    public static final String RM_CREATE_OPERATION_CONTEXT = "com.bradetec.ws.rm.common.CreateOperationContext";
    public static final String RM_REMOVE_MESSAGE = "COM_SONIC_RM_REMOVE_MESSAGE";
    public static final String RM_REQUEST_HEADERS = "COM_SONIC_RM_REQUEST_HEADERS";
    public static final String RM_TERMINATE_REQUEST = "COM_SONIC_RM_TERMINATE_REQUEST";
    public static final String HTTP_IN_REQUEST = "com.bradetec.net.http.HttpInRequest";
    public static final String HTTP_IN_RESPONSE = "com.bradetec.net.http.HttpInResponse";
    public static final String HTTP_IN_REQUEST_PATH = "HTTP_IN_REQUEST_PATH";
    public static final String HTTP_IN_CLIENT_CTX = "com.bradetec.net.http.HttpClientContext";
    public static final String HTTP_IN_REQUEST_CTX = "com.bradetec.net.http.HttpRequestContext";
    public static final String WSDL_CONTEXT = "com.bradetec.wsdl.WSDLContext";
    /**
     * The "$" is the binary name of a nested class, as Class.getName returns it, not the dotted
     * source form, so it has to be kept exactly as written.
     */
    public static final String DISPATCH_CONTEXT = "com.bradetec.wsdl.WSDLContext$DispatchContext";

    public static final String RM_POLICY = "com.bradetec.ws.rm.policy.RMPolicy";

    public static final String WSS_POLICY = "com.bradetec.ws.security.policy.SecurityPolicyAlternative";
    public static final String WSS_INBOUND_POLICY = "com.bradetec.ws.security.policy.InboundPolicy";
    public static final String WSS_INBOUND_POLICY_HANDLER = "com.bradetec.ws.axis.handlers.PolicyFromWSDLHandler";
    public static final String WSSE_INTEGRITY = "{http://schemas.xmlsoap.org/ws/2002/12/secext}Integrity";
    public static final String WSSE_CONFIDENTIALITY = "{http://schemas.xmlsoap.org/ws/2002/12/secext}Confidentiality";
    public static final String WSSE_SECURITYTOKEN = "{http://schemas.xmlsoap.org/ws/2002/12/secext}SecurityToken";
    public static final String WSS_REQUEST_CTX = "com.bradetec.ws.security.wss4j.InboundProcessor$RequestData";

    public static final String AXISFAULT = "COM_SONIC_WS_AXISFAULT";
    public static final String AXISFAULTPROCESSED= "COM_SONIC_WS_AXISFAULT_PROCESSED";
    public static final String RM_CONSTANTS = "COM_SONIC_WS_RM_CONSTANTS";
    /**
     * This value has no prefix, unlike most here, so an equal string defined anywhere else would
     * be indistinguishable from it.
     */
    public static final String DEST = "DEST";

    public static final String SUPPRESS_SECURITY = "COM_SONIC_WSS_SUPRESS";
    public static final String SUPPRESS_WSA = "COM_SONIC_WSA_SUPRESS";
    public static final String ANONYMOUS_REPLYTO = "COM_SONIC_WS_ANONYMOUS_REPLYTO";
    public static final String OPERATION_CONTEXT = "COM_SONIC_WS_OPERATION_CONTEXT";
    public static final String WS_MESSAGEEXCHANGE_CORRELATOR = "COM_SONIC_WS_MESSAGEEXCHANGE_CORRELATOR"; 

    public static final String RM_TERMINATE_SEQUENCE_TO_ANONYMOUS = "COM_SONIC_TERMINATE_SEQUENCE_TO_ANONYMOUS";
    public static final String RM_RESEND_SEQUENCE_TO_ANONYMOUS = "COM_SONIC_RESEND_SEQUENCE_TO_ANONYMOUS";
}
