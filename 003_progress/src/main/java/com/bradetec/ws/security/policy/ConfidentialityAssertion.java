/*
 * Turns a parsed Confidentiality policy element into an Encryption action. The parsing constructor
 * works in three passes: Algorithm children, then the first KeyInfo child's security tokens, then
 * MessageParts children. Every value it finds goes into the single Encryption object that
 * getAction returns. The property accessors all delegate to that object, so the assertion keeps no
 * state of its own. toString renders the collected values for debugging.
 */
package com.bradetec.ws.security.policy;

import com.bradetec.ws.axis.DebugObjects;
import com.bradetec.ws.security.action.Encryption;
import com.bradetec.wsp.PolicyException;
import com.bradetec.wsp.WSPUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.xmlsoap.schemas.ws.x2002.x12.secext.AlgorithmType;
import org.xmlsoap.schemas.ws.x2002.x12.secext.Confidentiality;
import org.xmlsoap.schemas.ws.x2002.x12.secext.KeyInfoType;
import org.xmlsoap.schemas.ws.x2002.x12.secext.SecurityTokenType;
import org.xmlsoap.schemas.ws.x2002.x12.secext.XPathSoap;

public class ConfidentialityAssertion extends Assertion
{

    /**
     * The one Encryption instance for this assertion; getAction returns this same object, so
     * setter calls made after getAction still change the action the caller holds.
     */
    private Encryption m_encryption = new Encryption();

    public final int getType() { return CONFIDENTIALITY_ASSERTION; }

    public Object getAction() { return m_encryption; }



    public String getX509TokenRefURI() { return m_encryption.getX509TokenRefURI(); }

    public void setX509TokenRefURI( String X509TokenRefURI ) { m_encryption.setX509TokenRefURI( X509TokenRefURI ); }

    public String getX509TokenRefIssuer() { return m_encryption.getX509TokenRefIssuer(); }

    public void setX509TokenRefIssuer( String X509TokenRefIssuer ) { m_encryption.setX509TokenRefIssuer( X509TokenRefIssuer ); }

    public String getX509TokenRefSerialNumber() { return m_encryption.getX509TokenRefSerialNumber(); }

    public void setX509TokenRefSerialNumber( String X509TokenRefSerialNumber ) { m_encryption.setX509TokenRefSerialNumber( X509TokenRefSerialNumber ); }

    public String getSubjectKeyIdentifier() {return m_encryption.getSubjectKeyIdentifier(); }
    public void setSubjectKeyIdentifier(String ski) { m_encryption.setSubjectKeyIdentifier(ski); }
    public QName getX509TokenRef() { return m_encryption.getX509TokenRef(); }
    public void setX509TokenRef( QName X509TokenRef ) { m_encryption.setX509TokenRef( X509TokenRef ); }

    public String getEncryptionAlgorithm() { return m_encryption.getEncryptionAlgorithm(); }
    public final void setEncryptionAlgorithm( String alg ) { m_encryption.setEncryptionAlgorithm( alg ); }

    public String getAlgEncryption() { return m_encryption.getAlgEncryption(); }
    public void setAlgEncryption(String algEncryption) { m_encryption.setAlgEncryption(algEncryption); }

    public List getKeyList() { return m_encryption.getKeyList(); }
    public void setKeyList(List keyList) { m_encryption.setKeyList(keyList); }

    public String getPassword() { return m_encryption.getPassword(); }
    public final void setPassword(String password) { m_encryption.setPassword(password); }

    /**
     * Reads no policy element; the Encryption keeps whatever it starts with until the setters fill
     * it.
     */
    public ConfidentialityAssertion()
    {
    }



    /**
     * soapEnvNSUri is not used for the algorithms or keys; it is passed only to each MessageParts
     * built from the element.
     */
    public ConfidentialityAssertion( String soapEnvNSUri,
                                     Confidentiality confidentialityBean )
    throws PolicyException
    {
        initConfidentialityAssertion( soapEnvNSUri, confidentialityBean );
    }

    private void initConfidentialityAssertion( String soapEnvNSUri,
                                               Confidentiality confidentialityBean )
    throws PolicyException
    {
        // Every Algorithm child is scanned, but only the encryption type is used, so with two
        // encryption entries A then B the algorithm ends as B; children of other types are skipped
        // without a log line.
        XmlObject [] algorithmBeans = confidentialityBean.selectPath(WSPUtils.childElementXPath(WSSPConstants.QN_ALGORITHM));
        for (int i = 0; i < algorithmBeans.length; i++)
        {
            AlgorithmType algorithm = (AlgorithmType)algorithmBeans[i];
            QName type = algorithm.getType();
            String algURI = algorithm.getURI();
            if (type.equals(WSSPConstants.QN_ALGTYPE_ENCRYPTION))
            {
                setEncryptionAlgorithm(algURI);
                DebugObjects.getPolicyDebug().debug("type: WSSPConstants.QN_ALGTYPE_ENCRYPTION, Alg: " + algURI);
            }
        }
        XmlObject [] keys = confidentialityBean.selectPath(WSPUtils.childElementXPath(WSSPConstants.QN_KEY_INFO));
        // Only the first KeyInfo child is read; without one, the key list, password and X.509
        // reference fields are left as they were.
        KeyInfoType keyInfoBean = (keys.length > 0) ? (KeyInfoType)keys[0] : null;
        if (null != keyInfoBean)
        {
            XmlObject [] tokens = keyInfoBean.selectPath(WSPUtils.childElementXPath(WSSPConstants.QN_SECURITY_TOKEN));
            // Collects one SecurityTokenAssertion per token in document order; it is stored with
            // setKeyList only after every token has been handled.
            List keyList = new ArrayList(3);
            for (int i = 0; i < tokens.length; i++)
            {
                SecurityTokenType tokenBean = (SecurityTokenType)tokens[i];
                SecurityTokenAssertion sta = new SecurityTokenAssertion(tokenBean);
                keyList.add(sta);

                // Username token: the first Password child's text becomes the password, and the
                // log line masks it.
                if (sta.getTokenType().equals(WSSPConstants.QN_TOKENTYPE_USERNAME))
                {
                    XmlObject [] passwordBeans = tokenBean.selectPath(WSPUtils.childElementXPath(SSPConstants.QN_PASSWORD));
                    if (null != passwordBeans && passwordBeans.length > 0)
                    {
                        XmlObject passwordBean = passwordBeans[0];
                        setPassword(getTextContent(passwordBean));
                        DebugObjects.getPolicyDebug().debug("type: WSSPConstants.QN_TOKENTYPE_USERNAME, password: ****");
                    }
                }
                else if (sta.getTokenType().equals(WSSPConstants.QN_TOKENTYPE_X509V3))
                {
                    // X.509 token: issuer name and serial number come from the first
                    // X509IssuerSerial child, and each is set only when its element exists. A
                    // missing one keeps its earlier value, and with several X.509 tokens the last
                    // value supplied wins.
                    XmlObject [] issuerSerialBeans = tokenBean.selectPath(WSPUtils.childElementXPath(XDSIGConstants.QN_X509_ISSUER_SERIAL));
                    if (null != issuerSerialBeans && issuerSerialBeans.length > 0)
                    {
                        XmlObject issuerSerialBean = issuerSerialBeans[0];

                        XmlObject [] issuerNameBeans = issuerSerialBean.selectPath(WSPUtils.childElementXPath(XDSIGConstants.QN_X509_ISSUER_NAME));
                        if (null != issuerNameBeans && issuerNameBeans.length > 0)
                        {
                            setX509TokenRefIssuer(getTextContent(issuerNameBeans[0]));
                            DebugObjects.getPolicyDebug().debug("type: WSSPConstants.QN_TOKENTYPE_X509V3, X509TokenRefIssuer: " + getX509TokenRefIssuer());
                        }

                        XmlObject [] serialNumberBeans = issuerSerialBean.selectPath(WSPUtils.childElementXPath(XDSIGConstants.QN_X509_SERIAL_NUMBER));
                        if (null != serialNumberBeans && serialNumberBeans.length > 0)
                        {
                            setX509TokenRefSerialNumber(getTextContent(serialNumberBeans[0]));
                            DebugObjects.getPolicyDebug().debug("type: WSSPConstants.QN_TOKENTYPE_X509V3, X509TokenRefSerialNumber: " + getX509TokenRefSerialNumber());

                        }

                    }
                    // The token's reference model is copied for every X.509 token, even when it is
                    // null. Only the key-identifier model makes the first KeyIdentifier child's
                    // text the subject key identifier.
                    setX509TokenRef(sta.getX509TokenRef());
                    if ((null != getX509TokenRef()) && getX509TokenRef().equals(SSPConstants.QN_TOKEN_REF_MODEL_KEYIDENTIFIER))
                    {
                        XmlObject [] SKIBeans = tokenBean.selectPath(WSPUtils.childElementXPath(SSPConstants.QN_KEYIDENTIFIER));
                        if (SKIBeans != null && SKIBeans.length > 0)
                        {
                            XmlObject SKIBean = SKIBeans[0];
                            setSubjectKeyIdentifier(getTextContent(SKIBean));
                        }
                    }
                }
            }
            setKeyList(keyList);
        }

        DebugObjects.getPolicyDebug().debug("type: WSSPConstants.QN_MESSAGE_PARTS");
        // Each MessageParts child becomes a MessageParts object built from its dialect, signer
        // list, in-scope namespace mappings and text expression. The namespace map lets prefixes
        // inside the expression be resolved.
        XmlObject [] messagePartsBeans = confidentialityBean.selectPath(WSPUtils.childElementXPath(WSSPConstants.QN_MESSAGE_PARTS));
        List partList = new ArrayList(3);
        for (int i = 0; i < messagePartsBeans.length; i++)
        {
            XPathSoap messagePartsBean = (XPathSoap)messagePartsBeans[i];
            String dialect = messagePartsBean.getDialect();
            List signer = messagePartsBean.getSigner();
            Map namespaceMap = getInScopeNamespaces(messagePartsBean);
            String expression = getTextContent(messagePartsBean);
            MessageParts part = new MessageParts(dialect, namespaceMap, expression, signer, soapEnvNSUri );
            DebugObjects.getPolicyDebug().debug("part #" + (i+1) + ": " + ((part == null) ? "null" : part.toString()));
            partList.add(part);
        }
        // The parts are added to the Encryption rather than set; when there are no MessageParts
        // children an empty list is still passed.
        m_encryption.addParts(partList);
    }

    /**
     * Fills a TreeMap with the namespace mappings in scope at the element, so iteration order is
     * sorted by key. The cursor is disposed once the map is filled.
     */
    private static Map getInScopeNamespaces(XmlObject xobj)
    {
        XmlCursor c = xobj.newCursor();
        Map m = new TreeMap();
        c.getAllNamespaces(m);
        c.dispose();
        return m;
    }

    /**
     * Moves to the element's first child element and returns its text. If the element has no child
     * element, the cursor does not move and the element's own text is returned.
     */
    private static String getTextContent(XmlObject xobj)
    {
        XmlCursor c = xobj.newCursor();
        c.toFirstChild();
        return c.getTextValue();
    }

    /**
     * Builds a dashed-line block for logging. It prints the encryption algorithm, the X.509 issuer
     * and serial number, each key's own dump and the parts; the password is never printed.
     */
    public String toString()
    {
        String NEWLINE = "\n";

        StringBuffer buf = new StringBuffer();

        buf.append("-----------------------------------------------------------\n");
        buf.append("Assertion: Confidentiality").append(NEWLINE);
        buf.append("/Confidentiality/Algorithm/@Encryption : ").append(getEncryptionAlgorithm()).append(NEWLINE);
        buf.append("/Confidentiality/ds:X509IssuerSerial/ds:X509IssuerName : ").append(getX509TokenRefIssuer()).append(NEWLINE);
        buf.append("/Confidentiality/ds:X509IssuerSerial/ds:X509SerialNumber : ").append(getX509TokenRefSerialNumber()).append(NEWLINE);

        buf.append("Supported Keys: ").append(NEWLINE);
        // Each key list entry is cast to SecurityTokenAssertion, which is what the parsing
        // constructor stores there.
        for (Iterator keys = getKeyList().iterator(); keys.hasNext();)
        {
            SecurityTokenAssertion sta = (SecurityTokenAssertion)keys.next();
            buf.append(sta.toString());
        }
        buf.append("Message Parts").append(NEWLINE).append(m_encryption.getPartsAsString());

        buf.append("-----------------------------------------------------------\n");
        buf.append("").append(NEWLINE);
        return buf.toString();
    }


}
