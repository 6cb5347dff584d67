/*
 * Holds the settings for an encryption action: how the X.509 token is referenced, the data and key
 * encryption algorithms, a key list, a password, and the tokens and reference flags inherited from
 * EncryptionSignatureBase. The int constructor picks a MessageParts2005 or MessageParts2002
 * collection from the policy version. The copying constructor first builds a fresh SP 2005 action
 * and then copies fields one by one.
 */
package com.bradetec.ws.security.action;

import com.bradetec.wsp.WSPUtils;

import java.util.List;

import javax.xml.namespace.QName;

public class Encryption extends EncryptionSignatureBase implements Action
{
    
    public int getType() {
        return Action.ENCRYPTION;
    }
        
    private String  m_X509TokenRefURI;        
    private String  m_X509TokenRefIssuer;        
    private String  m_X509TokenRefSerialNumber;
    private String  m_SKI;

    public String getX509TokenRefURI() {
        return this.m_X509TokenRefURI;
    }

    public final void setX509TokenRefURI(String X509TokenRefURI) {
        this.m_X509TokenRefURI = X509TokenRefURI;
    }
    
    
    public String getX509TokenRefIssuer() {
        return this.m_X509TokenRefIssuer;
    }

    public void setX509TokenRefIssuer(String X509TokenRefIssuer) {
        this.m_X509TokenRefIssuer = X509TokenRefIssuer;
    }
    
    public String getX509TokenRefSerialNumber() {
        return this.m_X509TokenRefSerialNumber;
    }

    public void setX509TokenRefSerialNumber(String X509TokenRefSerialNumber) {
        this.m_X509TokenRefSerialNumber = X509TokenRefSerialNumber;
    }
    
    public String getSubjectKeyIdentifier()
    {
        return this.m_SKI; 
    }
    public void setSubjectKeyIdentifier(String ski)
    {
        this.m_SKI = ski; 
    }
    
    private QName m_X509TokenRef;
    public QName getX509TokenRef()
    {
        return this.m_X509TokenRef; 
    }
    public void setX509TokenRef(QName X509TokenRef)
    {
        this.m_X509TokenRef = X509TokenRef; 
    }
    

    /**
     * Backs both getEncryptionAlgorithm/setEncryptionAlgorithm and
     * getAlgEncryption/setAlgEncryption, so either pair reads and writes the same value.
     */
    private String m_algEncryption = null;

    public String getEncryptionAlgorithm()
    {
        return this.m_algEncryption;
    }
    
    public void setEncryptionAlgorithm(String alg)
    {
        this.m_algEncryption = alg;
    }

    /**
     * @return Returns the algEncryption.
     */
    public String getAlgEncryption()
    {
        return m_algEncryption;
    }

    /**
     * @param algEncryption The algEncryption to set.
     */
    public void setAlgEncryption(String algEncryption)
    {
        m_algEncryption = algEncryption;
    }
    
    private String m_algKeyEncryption = null;

    public String getKeyEncryptionAlgorithm()
    {
        return this.m_algKeyEncryption;
    }
    
    public void setKeyEncryptionAlgorithm(String alg)
    {
        this.m_algKeyEncryption= alg; 
    }
    
    private List m_keyList = null;
    
    public List getKeyList()
    {
        return m_keyList;
    }
    
    /**
     * Stores the given list itself, so an action made by the copying constructor shares the same
     * key list instance with its source.
     */
    public void setKeyList(List keyList)
    {
        m_keyList = keyList;
    }
    
    private String m_password = null;
    
    public String getPassword() {
        return m_password;
    }
    
    public void setPassword(String password) {
        m_password = password;
    }    
    
    /**
     * Defaults to SP 2002, so the parts collection is a MessageParts2002, which rejects addPart.
     */
    public Encryption()
    {
        this(WSPUtils.SP_2002);            
    }
    
    public Encryption(int spVersion)
    {
        super(spVersion);
        // The version was already settled by the AbstractAction constructor, so isSP2005 is true
        // only when the argument was exactly SP_2005; for example, Encryption(SP_2005) gets a
        // MessageParts2005 and any other value gets a MessageParts2002.
        if (isSP2005()) {
            m_parts = new MessageParts2005();            
        }
        else
        {
            m_parts = new MessageParts2002();            
        }
    }
    
    /**
     * Always produces an SP 2005 action with an empty MessageParts2005, whatever the source's
     * version. The source's parts, required flag, protection token and entropy flags are not
     * copied.
     */
    public Encryption(Encryption encrypt)
    {
        this(WSPUtils.SP_2005);
        initEncryption(encrypt);
    }

    private void initEncryption(Encryption encrypt)
    {
        setX509TokenRefURI(encrypt.getX509TokenRefURI());
        setX509TokenRefIssuer(encrypt.getX509TokenRefIssuer());
        setX509TokenRefSerialNumber(encrypt.getX509TokenRefSerialNumber());
        setX509TokenRef(encrypt.getX509TokenRef());
        setSubjectKeyIdentifier(encrypt.getSubjectKeyIdentifier());

        setAlgEncryption(encrypt.getAlgEncryption());
        setKeyEncryptionAlgorithm(encrypt.getKeyEncryptionAlgorithm());
        setKeyList(encrypt.getKeyList());
        setPassword(encrypt.getPassword());
        

        // Token objects are carried over by reference, not duplicated.
        setInitiatorToken(encrypt.getInitiatorToken());
        setRecipientToken(encrypt.getRecipientToken());
        
        setMustSupportRefKeyIdentifier(encrypt.getMustSupportRefKeyIdentifier());
        setMustSupportRefIssuerSerial(encrypt.getMustSupportRefIssuerSerial());
    }
}
