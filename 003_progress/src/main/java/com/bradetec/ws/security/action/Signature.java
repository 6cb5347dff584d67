/*
 * Holds the settings for a signature action: X.509 token reference details, the token alias and
 * private key password, the canonicalization, digest, signature and transform algorithms, a token
 * list, and whether the entire header and body are signed. The int constructor picks
 * MessageParts2005 or MessageParts2002 from the policy version. That choice decides what addPart
 * and the part renderers accept.
 */
package com.bradetec.ws.security.action;

import com.bradetec.wsp.WSPUtils;

import java.util.List;

import javax.xml.namespace.QName;

public class Signature 
    extends EncryptionSignatureBase 
    implements Action
{

    public int getType()
    {
        return Action.SIGNATURE;
    }
    
    private QName   m_X509TokenRef;
    private String  m_X509TokenRefURI;        
    private String  m_X509TokenRefIssuer;        
    private String  m_X509TokenRefSerialNumber;
    private String  m_X509TokenAlias;
    private String  m_X509TokenPrivateKeyPassword;
    /**
     * The algorithm fields start null until a setter runs.
     */
    private String  m_algCanonicalization = null;
    
    public String getAlgCanonicalization()
    {
        return this.m_algCanonicalization;
    }
    
    public void setAlgCanonicalization(String alg)
    {
        this.m_algCanonicalization = alg;
    }

    private String m_algDigest = null;
    
    public String getAlgDigest()
    {
        return this.m_algDigest;
    }
    
    public void setAlgDigest(String alg)
    {
        this.m_algDigest = alg;
    }    

    private String m_algSignature = null;
    
    public String getAlgSignature()
    {
        return this.m_algSignature;
    }
    
    public void setAlgSignature(String alg)
    {
        this.m_algSignature = alg;
    }

    private String m_algTransform = null;

    /**
     * @return Returns the algTransform.
     */
    public String getAlgTransform()
    {
        return m_algTransform;
    }
    /**
     * @param algTransform The algTransform to set.
     */
    public void setAlgTransform(String algTransform)
    {
        m_algTransform = algTransform;
    }
    
    /**
     * Stored and returned as the same list instance, so later changes made by the caller show
     * through.
     */
    private List m_tokenList = null;
    
    public List getTokenList()
    {
        return m_tokenList;
    }
    
    public void setTokenList(List tokenList)
    {
        m_tokenList = tokenList;
    }
    
    /**
     * Defaults to false and is independent of the part collection; setting it does not change the
     * parts.
     */
    private boolean m_EntireHeaderAndBodySignatures = false;
    
    public boolean getEntireHeaderAndBodySignatures()
    {
        return m_EntireHeaderAndBodySignatures;
    }

    public void setEntireHeaderAndBodySignatures(boolean signEntire)
    {
        m_EntireHeaderAndBodySignatures = signEntire;
    }
    
    /**
     * Defaults to SP 2002, giving a MessageParts2002 that accepts parts only as whole lists
     * through addParts.
     */
    public Signature()
    {
        this(WSPUtils.SP_2002);            
    }
    
    public Signature(int spVersion)
    {
        super(spVersion);
        // isSP2005 is true only if spVersion was exactly SP_2005; for example, Signature(SP_2005)
        // gets a MessageParts2005 and any other value gets a MessageParts2002.
        if (isSP2005()) {
            m_parts = new MessageParts2005();            
        }
        else
        {
            m_parts = new MessageParts2002();
        }
    }

    /**
     * The X.509 accessors below only store and return values; none checks that the reference URI,
     * issuer and serial number agree.
     */
    public QName getX509TokenRef()
    {
        return this.m_X509TokenRef;
    }
    public String getX509TokenRefURI()
    {
        return this.m_X509TokenRefURI;
    }
    public String getX509TokenRefIssuer()
    {
        return this.m_X509TokenRefIssuer;
    }
    public String getX509TokenRefSerialNumber()
    {
        return this.m_X509TokenRefSerialNumber;
    }
    public String getX509TokenAlias()
    {
        return this.m_X509TokenAlias;
    }
    public String getX509TokenPrivateKeyPassword()
    {
        return this.m_X509TokenPrivateKeyPassword;
    }
    public void setX509TokenRef(QName X509TokenRef)
    {
        this.m_X509TokenRef = X509TokenRef;
    }
    public void setX509TokenRefURI(String X509TokenRefURI)
    {
        this.m_X509TokenRefURI = X509TokenRefURI;
    }
    public void setX509TokenRefIssuer(String X509TokenRefIssuer)
    {
        this.m_X509TokenRefIssuer = X509TokenRefIssuer;
    }
    public void setX509TokenRefSerialNumber(String X509TokenRefSerialNumber)
    {
        this.m_X509TokenRefSerialNumber = X509TokenRefSerialNumber;
    }
    public void setX509TokenAlias(String X509TokenAlias)
    {
        this.m_X509TokenAlias = X509TokenAlias;
    }
    public void setX509TokenPrivateKeyPassword(String X509TokenPrivateKeyPassword)
    {
        this.m_X509TokenPrivateKeyPassword = X509TokenPrivateKeyPassword;
    }   
}
