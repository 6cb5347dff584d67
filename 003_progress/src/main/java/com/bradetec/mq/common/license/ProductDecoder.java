/*
 * Turns a version string and control number into license facts. The constructor hands both to
 * LicenseDecoder, then validate reads its product code, count and serial and fills the fields that
 * depend on them. validate finds the code's position in PRODUCT_CODES, and that position indexes
 * the parallel PRODUCT_NAMES. It then runs one switch for feature flags and a second for
 * connection limits, where the count is reused as an IP limit, an evaluation period or packed bit
 * fields depending on the code. The remaining methods only read those fields, and getFeatureValue
 * exposes them as strings keyed by the FEATURE_ constants.
 */
package com.bradetec.mq.common.license;

import progress.message.util.license.LicenseDecoder;

/**
 * This class represents a product decoder.
 */
public final class ProductDecoder
{
    // constants
    private static final int    PDTCODE_35                   = 35;
    private static final int    PDTCODE_43                   = 43;
    private static final int    PDTCODE_3117                 = 3117;
    private static final int    PDTCODE_3204                 = 3204;
    private static final int    PDTCODE_2022                 = 2022;
    private static final int    PDTCODE_2023                 = 2023;
    private static final int    PDTCODE_2029                 = 2029;
    private static final int    PDTCODE_2486                 = 2486;
    private static final int    PDTCODE_2487                 = 2487;
    private static final int    PDTCODE_6521                 = 6521;
    private static final int    PDTCODE_7703                 = 7703;
    private static final int    PDTCODE_7704                 = 7704;
    private static final int    PDTCODE_7708                 = 7708;
    private static final int    PDTCODE_7710                 = 7710;
    private static final int    PDTCODE_9117                 = 9117;
    private static final int    PDTCODE_9704                 = 9704;
    
    // constants
    public static final int MAX_CONN_HARD_LIMIT              = 1500;
    /**
     * Public codes used both as case labels in validate and as the entries of PRODUCT_CODES; a
     * code added here is recognized by checkProductCode only once it is in PRODUCT_CODES, and gets
     * features only once it has a case in validate.
     */
    public static final int PDTCODE_LIMITED                  = 35;
    public static final int PDTCODE_ENTERPRISE               = 43;
    public static final int PDTCODE_PROFDEVELOPER            = 3117;
    public static final int PDTCODE_STANDARD                 = 3204;
    public static final int PDTCODE_EVALUATION_EDITION       = 7703;
    public static final int PDTCODE_FT_EVALUATION_EDITION    = 7704;
    public static final int PDTCODE_FT                       = 2486;
    public static final int PDTCODE_REMOTE_SITE              = 2487;
    public static final int PDTCODE_OEM_STANDARD             = 2022;
    public static final int PDTCODE_OEM_PROFDEVELOPER        = 2023;
    public static final int PDTCODE_OEM_ENTERPRISE           = 2029;
    public static final int PDTCODE_OEM_FT                   = 6521;
    public static final int PDTCODE_PROFDEVELOPER_PARTNER_EDITION = 7708;
    public static final int PDTCODE_FT_PARTNER_EDITION = 7710;
    public static final int PDTCODE_ENTERPRISE_DEVELOPER_EDITION = 9117;
    public static final int PDTCODE_ENTERPRISE_EVALUATION_EDITION = 9704;

    // supported product codes and their names, in matching order
    private static final int[] PRODUCT_CODES = new int[]
                                                       {
            PDTCODE_LIMITED,
            PDTCODE_ENTERPRISE,
            PDTCODE_ENTERPRISE_DEVELOPER_EDITION,
            PDTCODE_ENTERPRISE_EVALUATION_EDITION,
            PDTCODE_PROFDEVELOPER,
            PDTCODE_STANDARD,
            PDTCODE_EVALUATION_EDITION,
            PDTCODE_FT_EVALUATION_EDITION,
            PDTCODE_FT,
            PDTCODE_REMOTE_SITE,
            PDTCODE_OEM_STANDARD,
            PDTCODE_OEM_PROFDEVELOPER,
            PDTCODE_OEM_ENTERPRISE,
            PDTCODE_OEM_FT,
            PDTCODE_PROFDEVELOPER_PARTNER_EDITION,
            PDTCODE_FT_PARTNER_EDITION
                                                       };
    /**
     * Parallel to PRODUCT_CODES: the index validate finds there selects the name here, so both
     * arrays must keep the same length and order. Inserting a code without its name at the same
     * position shifts every later name.
     */
    private static final String[] PRODUCT_NAMES = new String[]
                                                             {
                                                                    "SonicMQ Limited Edition",
                                                                    "SonicMQ Enterprise Edition",
                                                                    "SonicMQ Enterprise Developer Edition",
                                                                    "SonicMQ Enterprise Evaluation Edition",
                                                                    "SonicMQ Professional Developer Edition",
                                                                    "SonicMQ Standard Edition",
                                                                    "SonicMQ Evaluation Edition",
                                                                    "SonicMQ Continuous Availability Evaluation Edition",
                                                                    "SonicMQ Continuous Availability Edition",
                                                                    "SonicMQ Remote Site Edition",
                                                                    "SonicMQ OEM Standard Edition",
                                                                    "SonicMQ OEM Professional Developer Edition",
                                                                    "SonicMQ OEM Enterprise Edition",
                                                                    "SonicMQ OEM Continuous Availability Edition",
                                                                    "SonicMQ Professional Developer Edition for Partners",
                                                                    "SonicMQ Continuous Availability Edition for Partners"
                                                             };
    
    // features
    public static final String FEATURE_ENTERPRISE            = "Enterprise";
    /**
     * Feature names are the keys getFeatureValue recognizes; each one also appears in FEATURE_LIST
     * so callers can enumerate them.
     */
    public static final String FEATURE_EVAL_MODE             = "Evaluation Mode";
    public static final String FEATURE_EVAL_PERIOD           = "Evaluation Period";
    public static final String FEATURE_EXPIRES               = "Expires";
    public static final String FEATURE_EXPIRATION_MONTH      = "Expiration Month";
    public static final String FEATURE_EXPIRATION_YEAR       = "Expiration Year";
    public static final String FEATURE_INTERBROKER           = "Enable Interbroker";
    public static final String FEATURE_DRA                   = "Enable Dynamic Routing";
    public static final String FEATURE_HTTP_DIRECT           = "Enable HTTP Direct";
    public static final String FEATURE_FT                    = "Enable Fault Tolerance";
    public static final String FEATURE_MAX_CONNECTIONS       = "Max Connections";
    public static final String FEATURE_MAX_IP_ADDRESSES      = "Max IP Addresses";
        
    // list of features
    private static final String[] FEATURE_LIST = new String[] {
            FEATURE_ENTERPRISE,
            FEATURE_EVAL_MODE,
            FEATURE_EVAL_PERIOD,
            FEATURE_EXPIRES,
            FEATURE_EXPIRATION_MONTH,
            FEATURE_EXPIRATION_YEAR,
            FEATURE_INTERBROKER,
            FEATURE_DRA,
            FEATURE_HTTP_DIRECT,
            FEATURE_FT,
            FEATURE_MAX_CONNECTIONS,
            FEATURE_MAX_IP_ADDRESSES
                                                               };
    
     /**
      * State below is written only during construction, directly or through validate; -1 and false
      * are the values left when a product code does not set a field.
      */
     private String  m_controlNumber			= null;
    private String  m_version			= null;
    
    /**
     * Holds the decoded code even when it is not in PRODUCT_CODES; checkProductCode tells the two
     * cases apart.
     */
    private int     m_productCode			= -1;
    private int		m_count				= -1;
    private int     m_serial			= -1;
    /**
     * Position of m_productCode in PRODUCT_CODES, or -1 when no entry matches.
     */
    private int		m_productIndex		= -1;

    private boolean m_enterprise 		= false;
    private boolean m_eval 				= false;
    /**
     * Set from the count only for the three evaluation codes.
     */
    private int		m_evalPeriod		= -1;
    /**
     * -1 means no connection limit; see the second switch in validate.
     */
    private int		m_maxConnections	= -1;
    /**
     * Stays -1 except for PDTCODE_LIMITED and PDTCODE_REMOTE_SITE.
     */
    private int		m_maxIPAddresses	= -1;
    private boolean m_interbrokerAllowed = false;
    private boolean m_routingAllowed		= false;
    private boolean m_httpDirectAllowed	= false;
    private boolean m_faultToleranceAllowed		= false;
    
    /**
     * The expiration fields are set only for the two partner edition codes.
     */
    private boolean m_hasExpiration		= false;
    private int     m_expirationMonth	= -1;
    private int     m_expirationYear 	= -1;

    /**
     * Any exception from LicenseDecoder is not caught here, so construction fails and no partly
     * decoded object is returned.
     */
    public ProductDecoder(String version, String controlNumber) throws Exception
	{
    	// save off control number, version
		m_controlNumber = controlNumber;
		m_version = version;

		// decode control number using LicenseDecoder
		LicenseDecoder ld = new LicenseDecoder( m_version, m_controlNumber );

		// validate the control number
		validate(ld);
	}

    /**
     * Needs m_version and m_controlNumber set first, as the constructor does. A code matching no
     * case in the first switch keeps false flags, and any code outside the listed cases in the
     * second switch gets the default connection limit.
     */
    protected void validate( LicenseDecoder ld )
    {
		// Get product code
		int pdtCode = ld.getProduct();

		// validate the product code
		for (int i=0; i<PRODUCT_CODES.length; i++)
		{
			// Linear search; the first match wins, and with no match m_productIndex stays -1 while
			// the raw code is still stored below.
			if (pdtCode == PRODUCT_CODES[i]) 
			{
				m_productIndex = i;
				break;
			}
		}

		// set product code 
		m_productCode = pdtCode;
 
		// set count, license count generally has the same meaning 
		// unless otherwise described below 
		m_count = ld.getCount(); 
     
		// check serial number of this license control number 
		m_serial = ld.getSerial(); 

		// determine features
		switch (m_productCode)
		{
			// Codes with no case here, including PDTCODE_STANDARD, PDTCODE_OEM_STANDARD and any
			// unsupported code, leave every flag false; PDTCODE_LIMITED sets only the IP limit.
			case PDTCODE_LIMITED:
				m_maxIPAddresses = m_count;  // License count equals number of IP Addresses
				break;

			// Only these two codes and PDTCODE_ENTERPRISE_EVALUATION_EDITION set m_enterprise,
			// which the second switch then sets again or clears.
			case PDTCODE_ENTERPRISE:
			case PDTCODE_ENTERPRISE_DEVELOPER_EDITION:
				m_enterprise = true;
				m_interbrokerAllowed = true;
				m_routingAllowed = true;
				m_httpDirectAllowed = true;  
				m_faultToleranceAllowed = true;
				break;

			case PDTCODE_OEM_PROFDEVELOPER: 
				m_interbrokerAllowed = true;
				m_routingAllowed = true;
				m_httpDirectAllowed = true;    
				m_faultToleranceAllowed = true;
				break;

			// Differs from the other OEM cases by not allowing fault tolerance, and it never sets
			// m_enterprise.
			case PDTCODE_OEM_ENTERPRISE: 
				m_interbrokerAllowed = true;
				m_routingAllowed = true;
				m_httpDirectAllowed = true;    
				break;

			case PDTCODE_FT: 
				m_interbrokerAllowed = true;
				m_routingAllowed = true;
				m_httpDirectAllowed = true;    
				m_faultToleranceAllowed = true;
				break;

			// The count packs two values: bits 8 and up give the IP limit here, and the low 8 bits
			// give the connection limit in the second switch. For a count of 2585, 2585 >> 8 is 10
			// IP addresses and 2585 & 0xFF is 25 connections.
			case PDTCODE_REMOTE_SITE: 
				m_maxIPAddresses = m_count >> 8;  // Sets the upper limit on IP address connections
				m_routingAllowed = true; 
				break;

			case PDTCODE_PROFDEVELOPER:
				m_interbrokerAllowed = true;
				m_routingAllowed = true;
				m_httpDirectAllowed = true; 
				m_faultToleranceAllowed = true;
				break;

			case PDTCODE_OEM_FT:
				m_interbrokerAllowed = true;
				m_routingAllowed = true;
				m_httpDirectAllowed = true;  
				m_faultToleranceAllowed = true;
				break;

			// Fault tolerance is set false explicitly, unlike PDTCODE_FT_EVALUATION_EDITION below,
			// which otherwise matches this case.
			case PDTCODE_EVALUATION_EDITION:
				m_eval = true;
				m_evalPeriod = m_count;        // Length of the evaluation period
				m_interbrokerAllowed = true;
				m_routingAllowed = true;
				m_httpDirectAllowed = true;    
				m_faultToleranceAllowed = false;
				break;

			case PDTCODE_FT_EVALUATION_EDITION:
				m_eval = true;
				m_evalPeriod = m_count;        // Length of the evaluation period
				m_interbrokerAllowed = true;
				m_routingAllowed = true;
				m_httpDirectAllowed = true;    
				m_faultToleranceAllowed = true;
				break;

			// For a count of 12345, 12345 >> 12 gives month 3 and 12345 & 0xFFF gives a year field
			// of 57; no range check is applied to either part.
			case PDTCODE_PROFDEVELOPER_PARTNER_EDITION:
				m_hasExpiration = true;
				m_expirationMonth = m_count >> 12;    // Bits above the low 12 indicate month of expiration
				m_expirationYear  = m_count & 0x00000FFF;        // Last 12 bits indicate the year of expiration
				m_interbrokerAllowed = true;
				m_routingAllowed = true;
				m_httpDirectAllowed = true;    
				m_faultToleranceAllowed = true;
				break;

			case PDTCODE_FT_PARTNER_EDITION:
				m_hasExpiration = true;
				m_expirationMonth = m_count >> 12;    // Bits above the low 12 indicate month of expiration
				m_expirationYear  = m_count & 0x00000FFF;        // Last 12 bits indicate the year of expiration
				m_interbrokerAllowed = true;
				m_routingAllowed = true;
				m_httpDirectAllowed = true;    
				m_faultToleranceAllowed = true;
				break;	
			// The only evaluation code that also sets m_enterprise.
			case PDTCODE_ENTERPRISE_EVALUATION_EDITION:
				m_eval = true;
				m_evalPeriod = m_count;        // Length of the evaluation period
				m_enterprise = true;
				m_interbrokerAllowed = true;
				m_routingAllowed = true;
				m_httpDirectAllowed = true;    
				m_faultToleranceAllowed = true;
				break;
		}
		
		// set max connections
		switch (m_productCode)
		{
			// limited have a 100 connection limit
			case PDTCODE_LIMITED:
				// Replaces the -1 default with a fixed limit of 100 connections.
				m_maxConnections = 100;
				break;
                    
			// Enterprise, EDE, EEEs don't have a limit
			case PDTCODE_ENTERPRISE:
			// m_enterprise is set again here, so the evaluation enterprise code ends with the same
			// flag as the other two.
			case PDTCODE_ENTERPRISE_DEVELOPER_EDITION:
			case PDTCODE_ENTERPRISE_EVALUATION_EDITION:
				m_maxConnections = -1; // no limit
				m_enterprise = true;
				break;
 
			// Takes the low 8 bits of the count, so the connection limit lies between 0 and 255.
			case PDTCODE_REMOTE_SITE: 
				m_maxConnections = m_count & 0x000000FF; // Sets the upper limit on connections
				break;
                    
			// Reached by every remaining code, unsupported ones included. Boolean.getBoolean is
			// true only when the named system property holds the text true, ignoring case, which
			// removes the limit; otherwise the limit is MAX_CONN_HARD_LIMIT, 1500.
			default:
				// others get the hard limit, unless legacy connection limiting is requested
				if (Boolean.getBoolean("SonicMQ.legacy.connection.limiting"))
					m_maxConnections = -1;
				else
					m_maxConnections = MAX_CONN_HARD_LIMIT;
				// Clears m_enterprise for every code outside the three enterprise codes.
				m_enterprise = false;
				break;
		}
	
	}
    
    /**
     * Return the control number.
     * @return the control number
     */
    public final String getControlNumber()
    {
        return m_controlNumber;
    }
    
    /**
     * Return the version.
     * @return the version
     */
    public final String getVersion()
    {
        return m_version;
    }
    
    /**
     * Return the product code decoded from the control number.
     * @return the product code
     * @see #checkProductCode()
     */
    public final int getProductCode()
    {
        return m_productCode;
    }
    
    /**
     * Return true if the product code is one of the supported codes.
     * @return true if the product code is supported
     */
    public final boolean checkProductCode()
    {
        // True when validate found the code in PRODUCT_CODES; getProductName returns non-null
        // exactly in that case.
        return m_productIndex >= 0;
    }
    
    /**
     * Return the serial number.
     * @return the serial number
     */
    public final int getSerialNumber()
    {
        return m_serial;
    }
    
    /**
     * Return the count.
     * @return the count
     */
    public final int getCount()
    {
        return m_count;
    }

    /**
     * Return the product name. Return null if the product code is not supported.
     * @return the product name
     */
    public final String getProductName()
    {
        if (m_productIndex < 0)
            return null;
        // A non-negative m_productIndex is always within PRODUCT_NAMES, because both arrays have
        // the same length.
        return PRODUCT_NAMES[m_productIndex];
    }
    
    public final boolean isEvaluationMode()
    {
        return m_eval;
    }
    
    public boolean isEnterprise()
    {
        return m_enterprise;
    }


     /**
      * The count of an evaluation code, or -1 for all other codes.
      */
     public final int getEvaluationPeriod()
    {
        return m_evalPeriod;
    }
    
    
    public final boolean isInterbrokerAllowed()
    {
        return m_interbrokerAllowed;
    }
    
    
    public final boolean isRoutingAllowed()
    {
        return m_routingAllowed;
    }

    public final boolean isHttpDirectAllowed()
    {
        return m_httpDirectAllowed;
    }


    
    public final boolean isFaultToleranceAllowed()
    {
        return m_faultToleranceAllowed;
    }
 
    /**
     * -1 signals no limit, either for the three enterprise codes or when the legacy system
     * property is set.
     */
    public final int getMaxConnections()
    {
        return m_maxConnections;
    }

    public final int getMaxIPAddresses()
    {
        return m_maxIPAddresses;
    }
 
    public final boolean hasExpiration()
    {
        return m_hasExpiration;
    }

    public final int getExpirationMonth()
    {
        return m_expirationMonth;
    }
 
    public final int getExpirationYear()
    {
        return m_expirationYear;
    }
    
    /**
     * Returns the one static array shared by every instance, in declaration order; each entry is a
     * key getFeatureValue answers.
     */
    public final String[] getFeatureList()
    {
        return FEATURE_LIST;
    }
    
    /**
     * Compares the argument against each FEATURE_ constant with equals called on the constant, so
     * a null or unknown name returns null instead of throwing. Values come from the matching
     * getter through String.valueOf, for example "true" for a flag or "-1" for an unset limit.
     */
    public final String getFeatureValue(String feature)
    {
        if (FEATURE_EVAL_MODE.equals(feature))
            return String.valueOf(isEvaluationMode());
        else if (FEATURE_EVAL_PERIOD.equals(feature))
            return String.valueOf(getEvaluationPeriod());
        else if (FEATURE_EXPIRES.equals(feature))
            return String.valueOf(hasExpiration());
        else if (FEATURE_EXPIRATION_MONTH.equals(feature))
            return String.valueOf(getExpirationMonth());
        else if (FEATURE_EXPIRATION_YEAR.equals(feature))
            return String.valueOf(getExpirationYear());
        else if (FEATURE_ENTERPRISE.equals(feature))
            return String.valueOf(isEnterprise());
        else if (FEATURE_INTERBROKER.equals(feature))
            return String.valueOf(isInterbrokerAllowed());
        else if (FEATURE_DRA.equals(feature))
            return String.valueOf(isRoutingAllowed());
        else if (FEATURE_HTTP_DIRECT.equals(feature))
            return String.valueOf(isHttpDirectAllowed());
        else if (FEATURE_MAX_CONNECTIONS.equals(feature))
            return String.valueOf(getMaxConnections());
        else if (FEATURE_MAX_IP_ADDRESSES.equals(feature))
            return String.valueOf(getMaxIPAddresses());
		else if (FEATURE_FT.equals(feature))
			return String.valueOf(isFaultToleranceAllowed());
        else
            return null;
    }    
}
