package com.bradetec.ws.security.policy;

import com.bradetec.ws.axis.DebugObjects;
import com.bradetec.ws.security.action.SupportingToken;
import com.bradetec.wsp.WSPUtils;

import java.util.Map;
import java.util.TreeMap;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlString;
import org.apache.xmlbeans.impl.values.XmlAnyTypeImpl;
import org.xmlsoap.schemas.ws.x2002.x12.secext.SubjectNameType;
import org.xmlsoap.schemas.ws.x2002.x12.secext.TokenTypeOpenEnum;
import org.xmlsoap.schemas.ws.x2002.x12.secext.UsePasswordType;
import org.xmlsoap.schemas.ws.x2002.x12.secext.X509ExtensionType;
import org.xmlsoap.schemas.ws.x2002.x12.secext.impl.UsePasswordTypeImpl;

/**
 * Wrapper class for WS-SecurityToken assertion
 */
public class SecurityTokenAssertion extends Assertion
{
    /**
     * Identifies this assertion kind to code that switches on Assertion type constants.
     */
    public final int getType() 
    {
        return Assertion.SECURITY_TOKEN_ASSERTION;
    }

    
    /**
     * Returns the supporting token action object backing this assertion.
     */
    public Object getAction()
    {
        return this.m_supportingToken;
    }


    /**
     * Created eagerly so it is never null; every getter and setter below delegates to it, and
     * getAction exposes this same instance.
     */
    private SupportingToken m_supportingToken = new SupportingToken();

    /**
     * Get TokenType
     * @return a QName denoting token type
     */
    public QName getTokenType()
    {
        return this.m_supportingToken.getTokenType();
    }


    /**
     * Set TokenType
     * @param tokenType
     */
    public final void setTokenType(QName tokenType)
    {
       this.m_supportingToken.setTokenType(tokenType);  
    }


    /**
     * Get TokenIssuer
     * @return TokenIssuer
     */
    public String getTokenIssuer()
    {
        return this.m_supportingToken.getTokenIssuer();
    }


    /**
     * Set TokenIssuer
     * @param tokenIssuer
     */
    public final void setTokenIssuer(String tokenIssuer)
    {
        this.m_supportingToken.setTokenIssuer(tokenIssuer);        
    }


    /**
     * Get MatchType for Subject Name
     * @return Subject Name MatchType
     */
    public QName getSubjectNameMatchType()
    {
        return this.m_supportingToken.getSubjectNameMatchType();
    }


    /**
     * Set MatchType for Subject Name
     * @param matchType The subject name matchType
     */
    public void setSubjectNameMatchType(QName matchType)
    {
        this.m_supportingToken.setSubjectNameMatchType(matchType);        
    }


    /**
     * Get Subject Name
     * @return The subject name
     */
    public String getSubjectName()
    {
        return this.m_supportingToken.getSubjectName();
    }


    /**
     * Set Subject Name
     * @param subjectName
     */
    public void setSubjectName(String subjectName)
    {
        this.m_supportingToken.setSubjectName(subjectName);        
    }


    /**
     * Get Password Type
     * @return The password type
     */
    public QName getPasswordType()
    {
        return this.m_supportingToken.getPasswordType();
    }
    
    
    /**
     * Set Password Type
     * @param type Password Type
     */
    public void setPasswordType(QName type)
    {
        this.m_supportingToken.setPasswordType(type);       
    }


    /**
     * Get Password Value
     * @return password value
     */
    public String getPassword()
    {   
        return this.m_supportingToken.getPassword();
    }

    
    /**
     * Set Password Value
     * @param password password value
     */
    public void setPassword(String password)
    {   
        this.m_supportingToken.setPassword(password);       
    }


    /**
     * Get MatchType for X509Extension
     * @return X509Extension MatchType
     */
    public QName getX509ExtensionMatchType()
    {
        return this.m_supportingToken.getX509ExtensionMatchType();
    }


    /**
     * Set MatchType for X509Extension
     * @param matchType
     */
    public void setX509ExtensionMatchType(QName matchType)
    {
        this.m_supportingToken.setX509ExtensionMatchType(matchType);
    }


    /**
     * Get X509Extension OID
     * @return X509Extension OID
     */
    public String getX509ExtensionOID()
    {
        return this.m_supportingToken.getX509ExtensionOID();
    }


    /**
     * Set X509Extension OID
     * @param oid
     */
    public void setX509ExtensionOID(String oid)
    {
        this.m_supportingToken.setX509ExtensionOID(oid);
    }


    /**
     * check if X509Extension is critical
     * @return true or false
     */
    public boolean isX509ExtensionCritical()
    {
        return this.m_supportingToken.isX509ExtensionCritical();
    }


    /**
     * Set if X509Extension is critical
     * @param critical
     */
    public void setX509ExtensionCritical(boolean critical)
    {
        this.m_supportingToken.setX509ExtensionCritical(critical);
    }


    /**
     * Get X509Extension
     * @return X509Extension
     */    
    public String getX509Extension()
    {
        return this.m_supportingToken.getX509Extension();
    }


    /**
     * Set X509Extension
     * @param value the value of X509Extension
     */
    public void setX509Extension(String value)
    {
        this.m_supportingToken.setX509Extension(value);
    }


    /**
     * Get X509TokenRef
     * @return X509TokenRef if exists; otherwise, it returns null.
     */
    public QName getX509TokenRef()
    {
        return this.m_supportingToken.getX509TokenRef();
    }


    /**
     * Set X509TokenRef
     * @param X509TokenRef
     */
    public final void setX509TokenRef(QName X509TokenRef)
    {
        this.m_supportingToken.setX509TokenRef(X509TokenRef);
    }


    /**
     * Constructor with no parameters
     */
    public SecurityTokenAssertion()
    {
    }


    /**
     * Construct a SecurityTokenAssertion from an XMLBean object
     * @param securityTokenBean A SecurityToken bean
     */
    public SecurityTokenAssertion(XmlObject securityTokenBean)
    {		
        // Namespaces are captured at the bean's own position so that prefixed QName text found in
        // attribute values, such as a token reference model or match type, can be resolved to a
        // namespace URI.
        Map namespaceMap = getInScopeNamespaces(securityTokenBean);
        initSecurityTokenAssertion(namespaceMap, securityTokenBean);
    }


    /**
     * Read input bean to initialize the assertion object
     * @param namespaceMap Namespace mapping
     * @param securityTokenBean The input XMLBean
     */
    private void initSecurityTokenAssertion(Map namespaceMap, XmlObject securityTokenBean)
    {   
        // get Token type and issuer information
        populateTokenIssuer(securityTokenBean);

        // get TokenRef if exists
        populateTokenRef(namespaceMap, securityTokenBean);
    
        // Claims elements is not required
        XmlObject[] claimsBeans = securityTokenBean.selectPath(WSPUtils.childElementXPath(WSSPConstants.QN_CLAIMS));
        // Claims is optional: without it, the subject name, password and X509 extension fields
        // keep their defaults.
        if ((claimsBeans == null) || claimsBeans.length <= 0)
        {
        	return;
        }

	    // Only the first Claims element is read; any later ones are ignored.
	    XmlObject claimsBean = retrieveClaimsBean(claimsBeans, namespaceMap);
	    // Read password type and value for the given token type
	    populatePasswordAndValue(claimsBean);
    }

    private void populatePasswordAndValue(XmlObject claimsBean)
    {
        // Relies on populateTokenIssuer having already set the token type from the first TokenType
        // element.
        if (getTokenType().equals(WSSPConstants.QN_TOKENTYPE_USERNAME)) {
	        DebugObjects.getPolicyDebug().debug(
	                "SecurityTokenAssertion: found token " + WSSPConstants.QN_TOKENTYPE_USERNAME);
	        
            String xPathB = WSPUtils.childElementXPath(WSSPConstants.QN_USE_PASSWORD);
            XmlObject[] usePasswordBeans = claimsBean.selectPath(xPathB);

            if (usePasswordBeans != null && usePasswordBeans.length > 0)
            {
                UsePasswordType usePasswordBean = (UsePasswordType)usePasswordBeans[0];
                populatePasswordTypeAndDebug(usePasswordBean);
                // The typed Type attribute on UsePassword takes precedence; the cursor scan below
                // only runs when that attribute was not set.
                if (getPasswordType() == null)
                {
                    //Means we haven't read password type yet
	                DebugObjects.getPolicyDebug().debug(
	        	                    "SecurityTokenAssertion: password type not found in " + WSSPConstants.QN_USE_PASSWORD);

	                retrievePasswordType(claimsBean);
                }
                // The password value is read whatever password type was resolved, including when
                // none was found.
                populatePassword(claimsBean);
            }   
        }
        
        // Runs for every token type; populateX509Extension itself only acts for X509v3 tokens.
        populateX509Extension(claimsBean);
    }

	/**
	 * Sets PasswordText as the default only when a UsePassword element exists, then lets a Type
	 * attribute ending in PasswordText or PasswordDigest override it.
	 */
	private void retrievePasswordType(XmlObject claimsBean)
	{
		// Defaults to PasswordText, then reads the Type attribute
		// of wsse:UsePassword if present
		String xPathC = WSPUtils.childElementXPath(WSSEConstants.QN_PASSWORD_TYPE);
		XmlObject[] userPasswordTypeBeans = claimsBean.selectPath(xPathC);
		    
		if (userPasswordTypeBeans != null && userPasswordTypeBeans.length > 0)
		{
		    DebugObjects.getPolicyDebug().debug(
		        "SecurityTokenAssertion: trying to get password type from " + 
		        WSSEConstants.QN_PASSWORD_TYPE);
		    //Set the default.
		    setPasswordType(new javax.xml.namespace.QName(WSSPConstants.LN_PASSWORDTYPE_TEXT));
		    DebugObjects.getPolicyDebug().debug(
			    "SecurityTokenAssertion: setting the default type " + getPasswordType());
		    
		    // The returned cursor stays open and is disposed here once its last use is done.
		    XmlCursor cursor = populatePasswordType(userPasswordTypeBeans);

		    DebugObjects.getPolicyDebug().debug(
                "SecurityTokenAssertion: getting password type from the bean for " +
                WSSEConstants.QN_PASSWORD_TYPE + ", Type = " + getPasswordType()
                );

		    cursor.dispose();
		}
	}

	/**
	 * Takes the first Claims element and fills in the subject name and its match type from it.
	 */
	private XmlObject retrieveClaimsBean(XmlObject[] claimsBeans, Map namespaceMap)
	{
		// Get SubjectName
		XmlObject claimsBean = claimsBeans[0];
		String xPathA = WSPUtils.childElementXPath(WSSPConstants.QN_SUBJECT_NAME);
		XmlObject[] subjectNameBeans = claimsBean.selectPath(xPathA);

		populateSubjectNameMatchType(namespaceMap, subjectNameBeans);
		return claimsBean;
	}

    private void populateX509Extension(XmlObject claimsBean)
    {
    	// X509Extension claims are only honoured for X509v3 tokens and are ignored for other token
    	// types.
    	if (getTokenType().equals(WSSPConstants.QN_TOKENTYPE_X509V3))
        {
			XmlObject[] x509ExtensionBeans = claimsBean.selectPath(WSPUtils.childElementXPath(WSSPConstants.QN_X509_EXTENSION));

			if (x509ExtensionBeans != null && x509ExtensionBeans.length > 0)
			{
			    X509ExtensionType x509ExtensionBean = (X509ExtensionType)x509ExtensionBeans[0];

			    // The text comes from the element's first child, which is the form getTextContent
			    // reads.
			    setX509Extension(getTextContent(x509ExtensionBean));

			    if (x509ExtensionBean.isSetMatchType())
			    {
			        setX509ExtensionMatchType(x509ExtensionBean.getMatchType());
			    }
			    //This is required field, no need to check.
			    setX509ExtensionOID(x509ExtensionBean.getOID());
			}
        }
    }

    private void populatePassword(XmlObject claimsBean)
    {
        String xPathC = WSPUtils.childElementXPath(SSPConstants.QN_PASSWORD);
        XmlObject[] userPasswordBeans = claimsBean.selectPath(xPathC);
        if (userPasswordBeans != null && userPasswordBeans.length > 0) {
            XmlAnyTypeImpl userPasswordBean = (XmlAnyTypeImpl)userPasswordBeans[0];
            String password =  userPasswordBean.getStringValue();
            // A null, empty or whitespace-only password is skipped and the previous value is kept;
            // a non-blank password is stored as written, untrimmed.
            if ((password != null) && (password.trim().length() > 0)) {
                setPassword(password);
            }
        }
    }

    private void populateTokenRef(Map namespaceMap, XmlObject securityTokenBean)
    {
        XmlObject [] tokenRefModelBeans = securityTokenBean.selectPath(WSPUtils
        		.childAttributeXPath(SSPConstants.QN_TOKEN_REF_MODEL));
    
        // The token reference is optional; without the attribute, getX509TokenRef keeps its prior
        // value.
        if ((tokenRefModelBeans != null) && (tokenRefModelBeans.length > 0))
        {
            XmlObject tokenRefModelBean = tokenRefModelBeans[0];
            String tokenRefModelQName = getTextContent(tokenRefModelBean);
            // The attribute text may hold a prefix; for example "ns:Ref" gives prefix "ns" and
            // local name "Ref". Text without a colon gives an empty prefix.
            String nsPrefix = getNSPrefix(tokenRefModelQName);
            String localName = getLocalName(tokenRefModelQName);
            // The prefix is resolved against the namespaces in scope at the SecurityToken element,
            // not at the attribute itself.
            String ns = (String)namespaceMap.get(nsPrefix);
            setX509TokenRef(new javax.xml.namespace.QName(ns, localName, nsPrefix));
        }
    }

    private void populateSubjectNameMatchType(Map namespaceMap, XmlObject[] subjectNameBeans)
    {
        if (subjectNameBeans != null && subjectNameBeans.length > 0) 
        {
            SubjectNameType subjectNameBean = (SubjectNameType)subjectNameBeans[0];
    
            setSubjectName(getTextContent(subjectNameBean));
    
            // The schema-typed match type is used when present; otherwise the raw MatchType
            // attribute is read and its prefix resolved by hand.
            if (subjectNameBean.isSetMatchType())
            {
                setSubjectNameMatchType(subjectNameBean.getMatchType());
            }
            else
            {
                XmlObject[] matchTypeBeans = subjectNameBean.selectPath(
                        WSPUtils.childAttributeXPath(WSSPConstants.QN_MATCH_TYPE));
                if (matchTypeBeans != null && matchTypeBeans.length > 0)
                {
                    XmlObject matchTypeBean = matchTypeBeans[0];
                    String matchTypeQName = getTextContent(matchTypeBean);
                    String nsPrefix = getNSPrefix(matchTypeQName);
                    String localName = getLocalName(matchTypeQName);
                    String ns = (String)namespaceMap.get(nsPrefix);
                    setSubjectNameMatchType(new javax.xml.namespace.QName(ns, localName, nsPrefix));
                }
            }
        }
    }

	private XmlCursor populatePasswordType(XmlObject[] userPasswordTypeBeans)
	{
		// Only the first UsePassword element is scanned.
		UsePasswordTypeImpl userPasswordTypeBean = (UsePasswordTypeImpl)userPasswordTypeBeans[0];
		XmlCursor cursor = userPasswordTypeBean.newCursor();
		// Scan the attributes for Type and map its value to a password type
		while (true) {
		    XmlCursor.TokenType t = cursor.toNextToken();
		    if (t.isNone()) {
		        break;
		    }
		    XmlCursor.TokenType currentType = cursor.currentTokenType();
		    if (currentType != XmlCursor.TokenType.ATTR) {
		        continue;
		    }
		    QName name = cursor.getName();
		    if (name == null) {
		        continue;
		    }
		    String localPart = name.getLocalPart();
		    // Matches on local name only, so a Type attribute from any namespace counts.
		    if (!localPart.equals(WSSEConstants.LN_TYPE)) {
		        continue;
		    }
		    String textValue = cursor.getTextValue();
		    DebugObjects.getPolicyDebug().debug("SecurityTokenAssertion: found passsword type = " + textValue);
		    
			if (textValue.endsWith(WSSPConstants.LN_PASSWORDTYPE_TEXT))
		    {
		        // Stored as a local-name-only QName, with no namespace, unlike
		        // QN_PASSWORDTYPE_TEXT.
		        setPasswordType(new javax.xml.namespace.QName(WSSPConstants.LN_PASSWORDTYPE_TEXT));
			    break;
		    }
		    else if (textValue.endsWith(WSSPConstants.LN_PASSWORDTYPE_DIGEST))
		    {
		        setPasswordType(new javax.xml.namespace.QName(WSSPConstants.LN_PASSWORDTYPE_DIGEST));
			    break;
		    }
		}

		return cursor;
	}

    private void populateTokenIssuer(XmlObject securityTokenBean)
    {
        XmlObject[] tokenTypeBeans = securityTokenBean.selectPath(WSPUtils.childElementXPath(WSSPConstants.QN_TOKEN_TYPE));
		// A TokenType element is required: if none is present, the array index fails here. Its
		// value must also be a QName.
		TokenTypeOpenEnum tokenTypeBean = (TokenTypeOpenEnum)tokenTypeBeans[0];
		setTokenType((javax.xml.namespace.QName)tokenTypeBean.getObjectValue());
		XmlObject[] tokenIssuerBeans = securityTokenBean.selectPath(
    			    			WSPUtils.childElementXPath(WSSPConstants.QN_TOKEN_ISSUER));
    	// The issuer is optional and is left unset when absent.
    	if (tokenIssuerBeans != null && tokenIssuerBeans.length > 0)
		{
		    XmlString tokenIssuerBean = (XmlString)tokenIssuerBeans[0];
		    setTokenIssuer(getTextContent(tokenIssuerBean));
		}
    }

    private void populatePasswordTypeAndDebug(UsePasswordType usePasswordBean)
    {
        // Leaves the password type untouched when UsePassword has no Type attribute, so the caller
        // can fall back to scanning.
        if (usePasswordBean.isSetType())
        {
            setPasswordType(usePasswordBean.getType());
            DebugObjects.getPolicyDebug().debug(
                    "SecurityTokenAssertion: getting password type from " + 
                    WSSPConstants.QN_USE_PASSWORD +
                    ", Type = " + getPasswordType()
                    );
        }
    }


    /**
     * Get a map of all the namespaces declared at this nesting level
     * @param xobj XmlObject
     * @return a map of all the namespaces en-scoped by this object
     */
    static private Map getInScopeNamespaces(XmlObject xobj)
    {
        XmlCursor cursor = xobj.newCursor();
        // A TreeMap keeps the prefix-to-URI entries sorted by prefix.
        Map namespaces = new TreeMap();
        cursor.getAllNamespaces(namespaces); 
        cursor.dispose();
        return namespaces;
    }

    /**
     * Convert to string for debugging
     */
    public String toString()
    {
        String NEWLINE = "\n";
        StringBuffer buf = new StringBuffer();
        buf.append("-----------------------------------------------------------").append(NEWLINE);
        buf.append("Assertion: SecurityToken").append(NEWLINE);
        buf.append("/SecurityToken/TokenType").append(" : ").append(getTokenType()).append(NEWLINE);
        buf.append("/SecurityToken/TokenIssuer").append(" : ").append(getTokenIssuer()).append(NEWLINE);
        buf.append("/SecurityToken/Claims/SubjectName").append(" : ").append(getSubjectName()).append(NEWLINE);
        buf.append("/SecurityToken/Claims/SubjectName/@MatchType").append(" : ").append(getSubjectNameMatchType()).append(NEWLINE);

        // Only the field group that fits the token type is listed.
        if (WSSPUtils.isUsernameTokenAssertion(this))
        {
            buf.append("/SecurityToken/Claims/PasswordType").append(": ").append(getPasswordType()).append(NEWLINE);
            // The password is never put in the returned text; only whether it is set goes to the
            // debug log, masked as "****".
            DebugObjects.getPolicyDebug().debug("PasswordValue: " + (getPassword() != null ? "****" : null));
        }
        else if (WSSPUtils.isX509v3TokenAssertion(this))
        {
            buf.append("/SecurityToken/Claims/X509Extension").append(" : ").append(getX509Extension()).append(NEWLINE);
            buf.append("/SecurityToken/Claims/X509Extension/@MatchType").append(" : ").append(getX509ExtensionMatchType()).append(NEWLINE);
            buf.append("/SecurityToken/Claims/X509Extension/@OID").append(" : ").append(getX509ExtensionOID()).append(NEWLINE);
            buf.append("/SecurityToken/Claims/X509Extension/@Critical").append(" : ").append(isX509ExtensionCritical()).append(NEWLINE);
        }

        buf.append("-----------------------------------------------------------").append(NEWLINE).append(NEWLINE);
        return buf.toString();
    }

    /**
     * Extract the NS prefix from a QName
     * @param qname the string QName
     */
    private static String getNSPrefix(String qname)
    {
        // Splits at the last colon; the result is everything before it, for example "a:b" gives
        // "a".
        // With no colon, the empty (default) prefix is returned.
        int colon = qname.lastIndexOf(':');
        return (colon < 0) ? "" : qname.substring(0, colon);
    }


    /**
     * Extract the LocalName from a QName
     * @param qname the string QName
     */
    private static String getLocalName(String qname)
    {
        // With no colon, lastIndexOf gives -1, so the whole string is returned.
        return qname.substring(qname.lastIndexOf(':')+1);
    }


    /**
     * Returns the text value of an XMLBean object
     */
    static private String getTextContent(XmlObject xobj)
    {
        // Reads the text of the first child rather than of the object itself.
        XmlCursor cursor= xobj.newCursor();
        cursor.toFirstChild();
        return cursor.getTextValue();
    }
}
