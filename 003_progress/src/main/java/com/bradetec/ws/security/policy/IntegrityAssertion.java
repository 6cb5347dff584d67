/*
 * Builds a Signature action from a ChallengeOrIntegrity policy element. Parsing first maps each
 * Algorithm child onto canonicalization, digest, signature or transform by its type. It then wraps
 * each SecurityToken child in a SecurityTokenAssertion, reading the keystore alias and private key
 * password for X.509 tokens. Last it adds the MessageParts. The token's action goes into the
 * signature's token list, while the wrapper is kept locally for toString. Every other accessor
 * delegates to the single Signature that getAction returns.
 */
package com.bradetec.ws.security.policy;

import com.bradetec.ws.axis.DebugObjects;
import com.bradetec.ws.security.action.Signature;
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
import org.xmlsoap.schemas.ws.x2002.x12.secext.ChallengeOrIntegrity;
import org.xmlsoap.schemas.ws.x2002.x12.secext.XPathSoap;

public class IntegrityAssertion extends Assertion
{
    /**
     * The one Signature for this assertion; all algorithm, token and X.509 accessors read and
     * write it, and getAction returns this same object.
     */
    private Signature m_signature = new Signature();
    /**
     * Filled only by the parsing constructor and stays null after the no-argument constructor. It
     * holds the SecurityTokenAssertion wrappers whose actions went into the signature's token
     * list, and only toString reads it.
     */
    private ArrayList m_tokenAssertionList;

    public Object getAction()
    {
        return m_signature;
    }

    public final int getType()
    {
        return INTEGRITY_ASSERTION;
    }

    public String getAlgCanonicalization()
    {
        return m_signature.getAlgCanonicalization();
    }

    public final void setAlgCanonicalization(String alg)
    {
        m_signature.setAlgCanonicalization(alg);
    }

    public String getAlgDigest()
    {
        return m_signature.getAlgDigest();
    }

    public final void setAlgDigest(String alg)
    {
        m_signature.setAlgDigest(alg);
    }

    public String getAlgSignature()
    {
        return m_signature.getAlgSignature();
    }

    public void setAlgSignature(String alg)
    {
        m_signature.setAlgSignature(alg);
    }

    public String getAlgTransform()
    {
        return m_signature.getAlgTransform();
    }

    public final void setAlgTransform(String alg)
    {
        m_signature.setAlgTransform(alg);
    }

    public List getTokenList()
    {
        return m_signature.getTokenList();
    }

    public void setTokenList(List tokenList)
    {
        m_signature.setTokenList(tokenList);
    }

    /**
     * Parses nothing; values come only through the setters.
     */
    public IntegrityAssertion()
    {
    }

    public IntegrityAssertion( String soapEnvNSUri, ChallengeOrIntegrity integrityBean )
    throws PolicyException
    {
        initIntegrityAssertion( soapEnvNSUri, integrityBean );
    }

    private void initIntegrityAssertion( String soapEnvNSUri, ChallengeOrIntegrity integrityBean )
    throws PolicyException
    {
        // The algorithm type decides which property receives the URI. A repeated type overwrites,
        // so two Digest entries leave the second URI, and unrecognized types are only logged.
        XmlObject [] algorithmBeans = integrityBean.selectPath(WSPUtils.childElementXPath(WSSPConstants.QN_ALGORITHM));
        for (int i = 0; i < algorithmBeans.length; i++)
        {
            AlgorithmType algorithm = (AlgorithmType)algorithmBeans[i];
            QName type = algorithm.getType();
            String algURI = algorithm.getURI();
            if (type.equals(WSSPConstants.QN_ALGTYPE_CANONICALIZATION))
            {
                setAlgCanonicalization(algURI);
                DebugObjects.getPolicyDebug().debug("type: WSSPConstants.QN_ALGTYPE_CANONICALIZATION, Alg: " + algURI);
            }
            else if (type.equals(WSSPConstants.QN_ALGTYPE_DIGEST))
            {
                setAlgDigest(algURI);
                DebugObjects.getPolicyDebug().debug("type: WSSPConstants.QN_ALGTYPE_DIGEST, Alg: " + algURI);
            }
            else if (type.equals(WSSPConstants.QN_ALGTYPE_SIGNATURE))
            {
                setAlgSignature(algURI);
                DebugObjects.getPolicyDebug().debug("type: WSSPConstants.QN_ALGTYPE_SIGNATURE, Alg: " + algURI);
            }
            else if (type.equals(WSSPConstants.QN_ALGTYPE_TRANSFORM))
            {
                setAlgTransform(algURI);
                DebugObjects.getPolicyDebug().debug("type: WSSPConstants.QN_ALGTYPE_TRANSFORM, Alg: " + algURI);
            }
            else
            {
                DebugObjects.getPolicyDebug().debug("type: UNKNOWN");
            }
        }

        // The token list gets each token's action object, while m_tokenAssertionList gets the
        // wrapper, both in document order, so entry i of one matches entry i of the other.
        XmlObject [] tokens = integrityBean.selectPath(WSPUtils.childElementXPath(WSSPConstants.QN_SECURITY_TOKEN));
        List tokenList = new ArrayList(3);
        // Recreated on each parse, so toString lists only the tokens of this element.
        m_tokenAssertionList = new ArrayList();
        for (int i = 0; i < tokens.length; i++)
        {
            SecurityTokenAssertion sta = new SecurityTokenAssertion(tokens[i]);
            tokenList.add(sta.getAction());
            m_tokenAssertionList.add(sta);

            // X.509 token: alias and private key password come from the first KeyStoreEntry child,
            // each set only when present. With several X.509 tokens the last value supplied wins.
            if (sta.getTokenType().equals(WSSPConstants.QN_TOKENTYPE_X509V3))
            {
                XmlObject [] keyStoreBeans = tokens[i].selectPath(WSPUtils.childElementXPath(SSPConstants.QN_KEYSTORE_ENTRY));
                if (null != keyStoreBeans && keyStoreBeans.length > 0)
                {
                    XmlObject keyStoreBean = keyStoreBeans[0];

                    XmlObject [] aliasBeans = keyStoreBean.selectPath(WSPUtils.childElementXPath(SSPConstants.QN_ALIAS));
                    if (null != aliasBeans && aliasBeans.length > 0)
                    {
                        setX509TokenAlias(getTextContent(aliasBeans[0]));
                        DebugObjects.getPolicyDebug().debug("type: WSSPConstants.QN_TOKENTYPE_X509V3, X509TokenRefIssuer: " + getX509TokenAlias());
                    }

                    XmlObject [] privateKeyPasswordBeans = keyStoreBean.selectPath(WSPUtils.childElementXPath(SSPConstants.QN_PRIVATE_KEY_PASSWORD));
                    if (null != privateKeyPasswordBeans && privateKeyPasswordBeans.length > 0)
                    {
                        setX509TokenPrivateKeyPassword(getTextContent(privateKeyPasswordBeans[0]));
                        DebugObjects.getPolicyDebug().debug("type: WSSPConstants.QN_TOKENTYPE_X509V3, X509TokenRefSerialNumber: ****");

                    }

                }
                // Copied for every X.509 token, even one without a KeyStoreEntry, so the last
                // X.509 token decides the reference model.
                setX509TokenRef(sta.getX509TokenRef());
            }
        }
        // Replaces the signature's token list with the one just built, even when it is empty.
        m_signature.setTokenList(tokenList);



        DebugObjects.getPolicyDebug().debug("type: WSSPConstants.QN_MESSAGE_PARTS");
        // Each MessageParts child becomes a MessageParts object built from its dialect, signer
        // list, in-scope namespace mappings and text expression. soapEnvNSUri is used only here.
        XmlObject [] messagePartsBeans = integrityBean.selectPath(WSPUtils.childElementXPath(WSSPConstants.QN_MESSAGE_PARTS));
        List partList = new ArrayList(3);
        for (int i = 0; i < messagePartsBeans.length; i++)
        {
            XPathSoap messagePartsBean = (XPathSoap)messagePartsBeans[i];
            String dialect = messagePartsBean.getDialect();
            List signer = messagePartsBean.getSigner();
            Map nsMap = getInScopeNamespaces(messagePartsBean);
            String expression = getTextContent(messagePartsBean);

            MessageParts part = new MessageParts(dialect, nsMap, expression, signer, soapEnvNSUri);
            DebugObjects.getPolicyDebug().debug("part #" + (i+1) + ": " + ((part == null) ? "null" : part.toString()));
            partList.add(part);
        }
        // Parts are added to the Signature rather than replacing existing ones; an empty list is
        // passed when there are no MessageParts children.
        m_signature.addParts(partList);
    }


    public QName getX509TokenRef()
    {
        return m_signature.getX509TokenRef();
    }

    public String getX509TokenRefURI()
    {
        return m_signature.getX509TokenRefURI();
    }

    public String getX509TokenRefIssuer()
    {
        return m_signature.getX509TokenRefIssuer();
    }

    public String getX509TokenRefSerialNumber()
    {
        return m_signature.getX509TokenRefSerialNumber();
    }

    public String getX509TokenAlias()
    {
        return m_signature.getX509TokenAlias();
    }

    public String getX509TokenPrivateKeyPassword()
    {
        return m_signature.getX509TokenPrivateKeyPassword();
    }

    public void setX509TokenRef( QName X509TokenRef )
    {
        m_signature.setX509TokenRef(X509TokenRef);
    }

    public void setX509TokenRefURI( String X509TokenRefURI )
    {
        m_signature.setX509TokenRefURI(X509TokenRefURI);
    }

    public void setX509TokenRefIssuer( String X509TokenRefIssuer )
    {
        m_signature.setX509TokenRefIssuer(X509TokenRefIssuer);
    }

    public void setX509TokenRefSerialNumber( String X509TokenRefSerialNumber )
    {
        m_signature.setX509TokenRefSerialNumber(X509TokenRefSerialNumber);
    }

    public void setX509TokenAlias( String X509TokenAlias )
    {
        m_signature.setX509TokenAlias(X509TokenAlias);
    }

    public void setX509TokenPrivateKeyPassword( String X509TokenPrivateKeyPassword )
    {
        m_signature.setX509TokenPrivateKeyPassword(X509TokenPrivateKeyPassword);
    }


    /**
     * Fills a TreeMap with the namespace mappings in scope at the element, so they iterate sorted
     * by key; the cursor is disposed afterwards.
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
     * Returns the text of the element's first child element, or the element's own text when it has
     * no child element, because the cursor then stays put.
     */
    private static String getTextContent(XmlObject xobj)
    {
        XmlCursor c = xobj.newCursor();
        c.toFirstChild();
        return c.getTextValue();
    }

    /**
     * Dashed-line debug dump of the algorithms, keystore alias, masked password, each token
     * wrapper and the parts. It walks m_tokenAssertionList, which only the parsing constructor
     * sets.
     */
    public String toString()
    {
        String NEWLINE = "\n";

        StringBuffer buf = new StringBuffer();

        buf.append("-----------------------------------------------------------\n");
        buf.append("Assertion: Integrity").append(NEWLINE);
        buf.append("/Integrity/Algorithm/@Canonicalization: ").append(getAlgCanonicalization()).append(NEWLINE);
        buf.append("/Integrity/Algorithm/@Digest: ").append(getAlgDigest()).append(NEWLINE);
        buf.append("/Integrity/Algorithm/@Signature: ").append(getAlgSignature()).append(NEWLINE);
        buf.append("/Integrity/Algorithm/@Transform: ").append(getAlgTransform()).append(NEWLINE);

        buf.append("/Integrity/SecurityToken/ssp:KeyStoreEntry/ssp:Alias: ").append(getX509TokenAlias()).append(NEWLINE);
        // The private key password is masked; only whether it is set is shown.
        buf.append("/Integrity/SecurityToken/ssp:KeyStoreEntry/ssp:PrivateKeyPassword: ").append((getX509TokenPrivateKeyPassword() == null) ? "null" : "****").append(NEWLINE);

        buf.append("\nSupported Tokens: ").append(NEWLINE);
        for (Iterator keys = m_tokenAssertionList.iterator(); keys.hasNext();)
        {
            SecurityTokenAssertion sta = (SecurityTokenAssertion)keys.next();
            buf.append(sta.toString());
        }
        buf.append("Message Parts").append(NEWLINE).append(m_signature.getPartsAsString());

        buf.append("-----------------------------------------------------------\n");
        buf.append("").append(NEWLINE);
        return buf.toString();

    }
}
