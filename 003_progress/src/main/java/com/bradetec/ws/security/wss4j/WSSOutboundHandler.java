package com.bradetec.ws.security.wss4j;

import com.bradetec.net.http.ws.WSHttpInRequest;
import com.bradetec.net.http.ws.WSHttpOutRequest;
import com.bradetec.security.cert.BrokerCertificateStore;
import com.bradetec.security.cert.BrokerKeyStore;
import com.bradetec.ws.axis.DebugObjects;
import com.bradetec.ws.security.X509TokenManager;
import com.bradetec.ws.security.action.Action;
import com.bradetec.ws.security.action.Encryption;
import com.bradetec.ws.security.action.EncryptionSignatureBase;
import com.bradetec.ws.security.action.Signature;
import com.bradetec.ws.security.action.SupportingToken;
import com.bradetec.ws.security.action.Timestamp;
import com.bradetec.ws.security.policy.SSPConstants;
import com.bradetec.ws.security.policy.SecurityPolicyAlternative;
import com.bradetec.ws.security.policy.WSSPConstants;
import com.bradetec.ws.security.policy.WSSPUtils;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.namespace.QName;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.SOAPPart;
import org.apache.ws.security.WSConstants;
import org.apache.ws.security.WSEncryptionPart;
import org.apache.ws.security.components.crypto.Crypto;
import org.apache.ws.security.components.crypto.Merlin;
import org.apache.ws.security.message.WSSecEncrypt;
import org.apache.ws.security.message.WSSecHeader;
import org.apache.ws.security.message.WSSecSignature;
import org.apache.ws.security.message.WSSecTimestamp;
import org.apache.ws.security.message.WSSecUsernameToken;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import progress.message.broker.RoutingConnectionInfo;

/**
 * Applies the outbound security policy to messages leaving the broker: requests sent to web
 * services (client) and responses of the services it hosts (server). The actions of the policy
 * alternative ("com.bradetec.ws.security.policy.SecurityPolicyAlternative") are built into a
 * wsse:Security header with WSS4J: username token, timestamp, signature, then encryption.
 * <p>
 * Client requests are signed with the routing connection's key, carry its username token, and
 * are encrypted for the connection's destination certificate. Server responses are signed with
 * the service's key and encrypted for the certificate that signed the request.
 */
public class WSSOutboundHandler
{
    private static final String SECEXT_NS =
        "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";

    /**
     * WSS4J crypto over a key store held by the broker.
     */
    private static class StoreCrypto extends Merlin
    {
        StoreCrypto(KeyStore store) throws Exception
        {
            // No properties are passed, so Merlin reads no key store file. The broker's store is
            // set into Merlin's keystore field afterwards.
            super(null);
            keystore = store;
        }
    }

    /**
     * What one message is secured with.
     */
    private static class Identity
    {
        String signingAlias;
        /**
         * Kept as the char[] it was handed over in, and turned into a String only where WSS4J
         * needs one.
         */
        char[] signingPassword;
        String userName;
        String userPassword;
        X509Certificate encryptionCert;
        /**
         * SOAP actor of the security header. Only server responses set it; for client requests it
         * stays null.
         */
        String actor;
    }

    /**
     * Client side: the signing key comes from the outgoing HTTP request, and the username token
     * and recipient certificate come from the routing connection. A missing source leaves those
     * fields null, and an action that needs them then fails.
     */
    public void handleClientRequest(MessageContext mc) throws AxisFault
    {
        Identity id = new Identity();
        WSHttpOutRequest request = (WSHttpOutRequest)mc.getProperty("com.bradetec.net.http.HttpOutRequest");
        if (request != null)
        {
            id.signingAlias = request.getSigningCertAlias();
            id.signingPassword = request.getSigningCertPrivateKeyPwd();
        }
        com.bradetec.net.http.HttpOutboundHandler handler =
            (com.bradetec.net.http.HttpOutboundHandler)mc.getProperty("com.bradetec.net.http.HttpOutboundHandler");
        RoutingConnectionInfo rci = (handler == null) ? null : handler.getRoutingConnectionInfo();
        if (rci != null)
        {
            id.userName = rci.getUsernameTokenName();
            id.userPassword = (rci.getUsernameTokenPassword() == null) ? null : new String(rci.getUsernameTokenPassword());
            // Null when the connection names no issuer or serial. A serial that is not a decimal
            // number makes the lookup throw an AxisFault.
            id.encryptionCert = findCertificate(rci.getDestinationX509IssuerName(), rci.getDestinationX509SerialNumber());
        }
        secure(mc, id);
    }

    /**
     * Server side: the response is signed with the service's key, encrypted for whoever signed the
     * request, and addressed to the request's SOAP actor.
     */
    public void handleServerResponse(MessageContext mc) throws AxisFault
    {
        Identity id = new Identity();
        WSHttpInRequest request = (WSHttpInRequest)mc.getProperty("com.bradetec.net.http.HttpInRequest");
        if (request != null)
        {
            id.signingAlias = request.getServiceAlias();
            id.signingPassword = request.getServicePrivateKeyPwd();
            id.encryptionCert = request.getSigningCertificate();
            id.actor = request.getSoapActor();
        }
        secure(mc, id);
    }

    private void secure(MessageContext mc, Identity id) throws AxisFault
    {
        SecurityPolicyAlternative policy =
            (SecurityPolicyAlternative)mc.getProperty("com.bradetec.ws.security.policy.SecurityPolicyAlternative");
        // With no policy, or a policy without actions, the message is left untouched.
        if (policy == null || policy.getActions().length == 0)
        {
            return;
        }
        Message message = mc.getCurrentMessage();
        if (message == null)
        {
            return;
        }
        Action[] actions = policy.getActions();
        try
        {
            Document doc = message.getSOAPEnvelope().getAsDocument();
            // The second argument makes the Security header mustUnderstand.
            WSSecHeader header = new WSSecHeader(id.actor, true);
            header.insertSecurityHeader(doc);

            // Actions run grouped by type in a fixed order, whatever their order in the policy;
            // within one type the policy order is kept. Username tokens and timestamps exist
            // before the signature is built, so they can be among its parts, and encryption runs
            // on the already signed document.
            for (int i = 0; i < actions.length; i++)
            {
                if (actions[i].getType() == Action.SUPPORTING_TOKEN)
                {
                    addUsernameToken(doc, header, (SupportingToken)actions[i], id);
                }
            }
            for (int i = 0; i < actions.length; i++)
            {
                if (actions[i].getType() == Action.TIMESTAMP)
                {
                    WSSecTimestamp ts = new WSSecTimestamp();
                    ts.setTimeToLive((int)((Timestamp)actions[i]).getTTL());
                    ts.build(doc, header);
                }
            }
            for (int i = 0; i < actions.length; i++)
            {
                if (actions[i].getType() == Action.SIGNATURE)
                {
                    sign(doc, header, (Signature)actions[i], id, mc);
                }
            }
            for (int i = 0; i < actions.length; i++)
            {
                if (actions[i].getType() == Action.ENCRYPTION)
                {
                    encrypt(doc, header, (Encryption)actions[i], id, mc);
                }
            }

            // The secured DOM replaces the message content as bytes, so later handlers work on the
            // message with the Security header.
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            org.apache.xml.security.utils.XMLUtils.outputDOM(doc, os, true);
            ((SOAPPart)message.getSOAPPart()).setCurrentMessage(os.toByteArray(), SOAPPart.FORM_BYTES);
            DebugObjects.getHandlerDebug().debug("WSSOutboundHandler: secured message:\n" + os.toString());
        }
        catch (AxisFault e)
        {
            // Faults raised above for a missing user, key or certificate pass through unchanged.
            throw e;
        }
        catch (Exception e)
        {
            // Any other failure becomes a wsse:InvalidSecurity fault whose only detail is the
            // cause's message. A null message shows as "null".
            AxisFault fault = new AxisFault(new QName(SECEXT_NS, "InvalidSecurity"),
                                            "Failed to apply the WS-Security policy to the outbound message.",
                                            id.actor, (Element[])null);
            fault.clearFaultDetails();
            fault.addFaultDetailString(String.valueOf(e.getMessage()));
            throw fault;
        }
    }

    private void addUsernameToken(Document doc, WSSecHeader header, SupportingToken action, Identity id)
        throws AxisFault
    {
        // In a 2002 policy, a supporting token of another type is skipped. In any other policy,
        // every supporting token is built as a username token.
        if (!WSSPConstants.QN_TOKENTYPE_USERNAME.equals(action.getTokenType()) && action.isSP2002())
        {
            return;
        }
        String user = id.userName;
        // A password in the policy takes precedence over the routing connection's.
        String password = (action.getPassword() != null) ? action.getPassword() : id.userPassword;
        if (user == null)
        {
            throw new AxisFault("WS-Security policy requires a username token, but no user name is configured");
        }
        WSSecUsernameToken ut = new WSSecUsernameToken();
        QName type = action.getPasswordType();
        // Only the digest password type gives a digest. A missing or other type sends the password
        // as text.
        boolean digest = (type != null) && type.getLocalPart().equals(WSSPConstants.LN_PASSWORDTYPE_DIGEST);
        ut.setPasswordType(digest ? WSConstants.PASSWORD_DIGEST : WSConstants.PASSWORD_TEXT);
        ut.setUserInfo(user, password);
        if (digest)
        {
            // Nonce and Created go with the digest, which WS-Security computes over both of them
            // and the password.
            ut.addNonce();
            ut.addCreated();
        }
        ut.build(doc, header);
    }

    private void sign(Document doc, WSSecHeader header, Signature action, Identity id, MessageContext mc)
        throws Exception
    {
        // The policy's alias and password take precedence over the identity's. The identity's
        // char[] password is converted only when the policy has none.
        String alias = (action.getX509TokenAlias() != null) ? action.getX509TokenAlias() : id.signingAlias;
        String password = (action.getX509TokenPrivateKeyPassword() != null) ? action.getX509TokenPrivateKeyPassword()
                          : (id.signingPassword == null ? null : new String(id.signingPassword));
        if (alias == null)
        {
            throw new AxisFault("WS-Security policy requires a signature, but no signing key is configured");
        }
        WSSecSignature sig = new WSSecSignature();
        sig.setUserInfo(alias, password);
        sig.setKeyIdentifierType(keyIdentifierType(action, mc));
        if (action.getAlgSignature() != null)
        {
            sig.setSignatureAlgorithm(action.getAlgSignature());
        }
        Vector parts = parts(action.getPartsAsString());
        if (parts != null)
        {
            sig.setParts(parts);
        }
        // The private key for the alias is taken from the broker key store, with a new crypto
        // built for each signature.
        sig.build(doc, new StoreCrypto(BrokerKeyStore.getInstance("JKS").getKeyStore()), header);
    }

    private void encrypt(Document doc, WSSecHeader header, Encryption action, Identity id, MessageContext mc)
        throws Exception
    {
        X509Certificate cert = id.encryptionCert;
        // A recipient named in the policy replaces the identity's certificate, but only when the
        // lookup finds one. A null result keeps the identity's certificate.
        if (action.getX509TokenRefIssuer() != null && action.getX509TokenRefSerialNumber() != null)
        {
            X509Certificate named = findCertificate(action.getX509TokenRefIssuer(), action.getX509TokenRefSerialNumber());
            if (named != null)
            {
                cert = named;
            }
        }
        if (cert == null)
        {
            throw new AxisFault("WS-Security policy requires encryption, but no certificate of the recipient is known");
        }
        WSSecEncrypt enc = new WSSecEncrypt();
        enc.setUseThisCert(cert);
        enc.setKeyIdentifierType(keyIdentifierType(action, mc));
        if (action.getEncryptionAlgorithm() != null)
        {
            enc.setSymmetricEncAlgorithm(action.getEncryptionAlgorithm());
        }
        Vector parts = parts(action.getPartsAsString());
        if (parts != null)
        {
            enc.setParts(parts);
        }
        // The recipient certificate is passed directly above; the broker certificate store only
        // backs the crypto WSS4J requires.
        enc.build(doc, new StoreCrypto(BrokerCertificateStore.getInstance().getKeyStore()), header);
    }

    /**
     * How the token is referenced: by the policy's token reference model (WS-SecurityPolicy
     * 2005), or the 2002 TokenRefModel (key identifier, else issuer and serial).
     */
    private static int keyIdentifierType(EncryptionSignatureBase action, MessageContext mc) throws Exception
    {
        if (action.isSP2005())
        {
            String ref = WSSPUtils.getOutboundTokenRef(action, mc);
            // This places the certificate in the header as a BinarySecurityToken and references it
            // directly.
            if ("Include token".equals(ref))
            {
                return WSConstants.BST_DIRECT_REFERENCE;
            }
            // Any other reference, including null, falls back to issuer and serial.
            return "KeyIdentifier".equals(ref) ? WSConstants.SKI_KEY_IDENTIFIER : WSConstants.ISSUER_SERIAL;
        }
        // Only Signature and Encryption actions reach this point; any other subclass fails the
        // cast.
        QName ref = (action instanceof Signature) ? ((Signature)action).getX509TokenRef()
                    : ((Encryption)action).getX509TokenRef();
        return SSPConstants.QN_TOKEN_REF_MODEL_KEYIDENTIFIER.equals(ref)
               ? WSConstants.SKI_KEY_IDENTIFIER : WSConstants.ISSUER_SERIAL;
    }

    /**
     * The WSS4J parts of "{modifier}{namespace}name;..."; null (the SOAP body) when there are none.
     */
    private static Vector parts(String spec)
    {
        if (spec == null || spec.trim().length() == 0)
        {
            return null;
        }
        Vector parts = new Vector();
        StringTokenizer st = new StringTokenizer(spec, ";");
        while (st.hasMoreTokens())
        {
            String part = st.nextToken().trim();
            if (part.length() == 0)
            {
                continue;
            }
            String modifier = "";
            String ns = "";
            String rest = part;
            if (rest.startsWith("{"))
            {
                // A '{' without a closing '}' throws StringIndexOutOfBoundsException, which secure
                // reports as an InvalidSecurity fault.
                int end = rest.indexOf('}');
                modifier = rest.substring(1, end);
                rest = rest.substring(end + 1);
            }
            if (rest.startsWith("{"))
            {
                int end = rest.indexOf('}');
                ns = rest.substring(1, end);
                rest = rest.substring(end + 1);
            }
            parts.add(new WSEncryptionPart(rest, ns, modifier));
        }
        // A spec made only of separators, such as ";;", also yields null.
        return parts.isEmpty() ? null : parts;
    }

    /**
     * Returns null when the issuer or serial is missing. The serial is a decimal string and may
     * have surrounding spaces. Lookup and parse errors become an AxisFault.
     */
    private static X509Certificate findCertificate(String issuer, String serial) throws AxisFault
    {
        if (issuer == null || serial == null)
        {
            return null;
        }
        try
        {
            // Resolved through the TokenManager.X509 entry of the SonicWS provider.
            X509TokenManager tm = (X509TokenManager)com.bradetec.ws.security.TokenManager.getInstance("X509", "SonicWS");
            return tm.findCertificateByIssuerAndSerialNumber(issuer, new BigInteger(serial.trim()));
        }
        catch (Exception e)
        {
            throw new AxisFault("Cannot find the certificate " + issuer + " / " + serial + ": " + e.getMessage());
        }
    }
}
