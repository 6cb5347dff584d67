/*
 * Turns a product control code into a set of broker feature flags and limits. The constructor
 * passes the version and code to the parent and to a LicenseDecoder; validate() copies that
 * decoder's product, count and serial into inherited fields. The product number then selects which
 * features are switched on and how the count is read: as a limit, an evaluation period or a packed
 * expiry. After construction the getters only read that state, and getFeatureValue exposes the
 * same values as strings keyed by the names in FEATURE_LIST.
 */
package progress.message.broker;

import com.bradetec.mf.common.license.LicenseDecoder;
import com.bradetec.mf.common.license.ProductDecoder;

/**
 * Decode module specific control codes from control codes of products.
 *
 */
public final class BrokerProductDecoder extends ProductDecoder
{
	// Product codes
	// limited starter
    private static final int PDTCODE_35       	= 35;
    // enterprise
    private static final int PDTCODE_43       	= 43;
    // dev
    private static final int PDTCODE_3117     	= 3117;
    // std
    private static final int PDTCODE_3204     	= 3204;
    // oem std
    private static final int PDTCODE_2022     	= 2022;
    // oem prof dev
    private static final int PDTCODE_2023     	= 2023;
    // oem enterprise
    private static final int PDTCODE_2029     	= 2029;
    // continuous availability
    private static final int PDTCODE_2486     	= 2486;
    // continuous availability remote site
    private static final int PDTCODE_2487     	= 2487;
    // OEM continuous availability
    private static final int PDTCODE_6521     	= 6521;
    // SonicMQ evaluation edition
    private static final int PDTCODE_7703     	= 7703;
    // SonicMQ continuous availability evaluation edition
    private static final int PDTCODE_7704     	= 7704;
    // SonicMQ partner prof dev edition
    private static final int PDTCODE_7708     	= 7708;
    // SonicMQ partner continuous availability edition
    private static final int PDTCODE_7710     	= 7710;

    /**
     * Public aliases for the private numeric codes; validate() switches on these, so each must
     * keep a distinct value or the switch will not compile.
     */
    public static final int PDTCODE_LIMITED     		= PDTCODE_35;
    public static final int PDTCODE_ENTERPRISE     		= PDTCODE_43;
    public static final int PDTCODE_PROFDEVELOPER     	= PDTCODE_3117;
	public static final int PDTCODE_STANDARD     		= PDTCODE_3204;
    public static final int PDTCODE_EVALUATION_EDITION  		= PDTCODE_7703;
    public static final int PDTCODE_FT_EVALUATION_EDITION  		= PDTCODE_7704;
    public static final int PDTCODE_FT     				= PDTCODE_2486;
    public static final int PDTCODE_REMOTE_SITE     	= PDTCODE_2487;
    public static final int PDTCODE_OEM_STANDARD     		= PDTCODE_2022;
    public static final int PDTCODE_OEM_PROFDEVELOPER    	= PDTCODE_2023;
    public static final int PDTCODE_OEM_ENTERPRISE    		= PDTCODE_2029;
    public static final int PDTCODE_OEM_FT 	= PDTCODE_6521;
    public static final int PDTCODE_PROFDEVELOPER_PARTNER_EDITION  = PDTCODE_7708;
    public static final int PDTCODE_FT_PARTNER_EDITION     	= PDTCODE_7710;
    
    /**
     * Parallel to PRODUCT_NAMES: the index at which validate() finds a product code here is the
     * index getProductName() reads there, so entries must be added, removed or reordered in both
     * arrays together.
     */
    private static final int[] PRODUCT_CODES = new int[] {
        PDTCODE_LIMITED,
        PDTCODE_ENTERPRISE,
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
        PDTCODE_FT_PARTNER_EDITION,
    };

    /**
     * Holds fourteen display names, one per entry of PRODUCT_CODES in the same order.
     */
    private static final String[] PRODUCT_NAMES = new String[] {
        "SonicMQ Limited Edition",
        "SonicMQ Enterprise Edition",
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
        "SonicMQ Continuous Availability Edition for Partners",
    };

    // list of features
    public static final String FEATURE_EVAL_MODE   		= "Evaluation Mode";
    public static final String FEATURE_EVAL_PERIOD 	    = "Evaluation Period";
    public static final String FEATURE_EXPIRES    		= "Expires";
    public static final String FEATURE_EXPIRATION_MONTH = "Expiration Month";
    public static final String FEATURE_EXPIRATION_YEAR  = "Expiration Year";
    public static final String FEATURE_INTERBROKER 		= "Enable Interbroker";
    public static final String FEATURE_DRA 				= "Enable Dynamic Routing";
    public static final String FEATURE_HTTP_DIRECT 		= "Enable HTTP Direct";
    public static final String FEATURE_MAX_CONNECTIONS  = "Max Connections";
    public static final String FEATURE_MAX_IP_ADDRESSES = "Max IP Addresses";
    public static final String FEATURE_FT 				= "Enable Fault Tolerance";

    /**
     * Names accepted by getFeatureValue, in the order reported to callers; this order differs from
     * the declaration order above, with fault tolerance ahead of the two limits.
     */
    private static final String[] FEATURE_LIST = new String[] {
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
        FEATURE_MAX_IP_ADDRESSES,
    };
    
    // member variables
    protected int m_maxConnections = -1;
    /**
     * A value of -1 in either limit, or in the expiration month and year below, means validate()
     * did not set it for the decoded product; the booleans likewise stay false unless the
     * product's case turns them on.
     */
    protected int m_maxIPAddresses = -1;
    protected boolean m_interbrokerAllowed = false;
    protected boolean m_routingAllowed = false;
    protected boolean m_httpDirectAllowed = false;
    protected boolean m_faultToleranceAllowed = false;
    protected boolean m_hasExpiration = false;
    protected int m_expirationMonth = -1;
    protected int m_expirationYear = -1;
    
    /**
     * Field defaults above are assigned after super() returns and before validate() runs, so
     * validate() starts from them; any exception from the parent or from decoding the code reaches
     * the caller and no object is built.
     */
    public BrokerProductDecoder(String version, String controlCode) throws Exception {
        super(version, controlCode);
        validate(new LicenseDecoder(version, controlCode));
    }

    /**
     * Records the decoded product, count and serial, then sets limits and feature flags from the
     * product code; m_count is reused per product as an address limit, evaluation period, packed
     * pair of limits or packed expiry.
     */
    protected void validate(LicenseDecoder decoder) {
        int code = decoder.getProduct();
        // Linear search for the code's position; if no entry matches, m_productIndex keeps
        // whatever value it already had, while m_productCode is still set below.
        for (int i=0; i<PRODUCT_CODES.length; i++) {
            if (code == PRODUCT_CODES[i]) {
                m_productIndex = i;
                break;
            }        	
        }
        m_productCode = code;
        m_count = decoder.getCount();
        m_serial = decoder.getSerial();

    	// Codes not listed here, and both standard editions, leave every flag false and every
    	// limit at -1.
    	switch (code) {
        	case PDTCODE_LIMITED:
        		// Connection limit is fixed at 100 here, while the address limit comes straight
        		// from the count.
        		m_maxConnections = 100;
        		m_maxIPAddresses = m_count;
        		break;
        	case PDTCODE_PROFDEVELOPER:
        		m_interbrokerAllowed = true;
        		m_routingAllowed = true;
        		m_httpDirectAllowed = true;
        		m_faultToleranceAllowed = true;
        		break;
            case PDTCODE_FT:
        		m_interbrokerAllowed = true;
        		m_routingAllowed = true;
        		m_httpDirectAllowed = true;
        		m_faultToleranceAllowed = true;
        		break;
            case PDTCODE_EVALUATION_EDITION:
                m_eval = true;
                m_evalPeriod = m_count;
                m_interbrokerAllowed = true;
                m_routingAllowed = true;
                m_httpDirectAllowed = true;
                // Unlike the case below, this one keeps fault tolerance off explicitly.
                m_faultToleranceAllowed = false;
                break;
            case PDTCODE_FT_EVALUATION_EDITION:
                m_eval = true;
                m_evalPeriod = m_count;
                m_interbrokerAllowed = true;
                m_routingAllowed = true;
                m_httpDirectAllowed = true;
                m_faultToleranceAllowed = true;
                break;
            // Both enterprise cases enable the three networking features but not fault tolerance.
            case PDTCODE_ENTERPRISE: 
        		m_interbrokerAllowed = true;
        		m_routingAllowed = true;
        		m_httpDirectAllowed = true;
        		break;
        	case PDTCODE_STANDARD:
        		break;
        	case PDTCODE_REMOTE_SITE:
        		// The count packs two limits: the low 8 bits are connections, the rest addresses.
        		// For example, a count of 1330 (5*256 + 50) gives 50 connections and 5 addresses.
        		m_maxConnections = m_count & 0xFF;
        		m_maxIPAddresses = m_count >> 8;
        		m_routingAllowed = true;
        		break;
        	case PDTCODE_OEM_STANDARD:
        		break;
        	case PDTCODE_OEM_PROFDEVELOPER:
        		m_interbrokerAllowed = true;
        		m_routingAllowed = true;
        		m_httpDirectAllowed = true;
        		m_faultToleranceAllowed = true;
        		break;
        	case PDTCODE_OEM_ENTERPRISE:
        		m_interbrokerAllowed = true;
        		m_routingAllowed = true;
        		m_httpDirectAllowed = true;
        		break;
        	case PDTCODE_OEM_FT:
        		m_interbrokerAllowed = true;
        		m_routingAllowed = true;
        		m_httpDirectAllowed = true;
        		m_faultToleranceAllowed = true;
        		break;
            case PDTCODE_PROFDEVELOPER_PARTNER_EDITION:
                m_hasExpiration = true;
                // The count packs the expiry: bits above the low twelve are the month, the low
                // twelve bits the year. For a count of 12345, 12345 >> 12 = 3 and 12345 & 0xFFF =
                // 57, so month 3 and year 57.
                m_expirationMonth = m_count >> 12;
                m_expirationYear  = m_count & 0xFFF;
        		m_interbrokerAllowed = true;
        		m_routingAllowed = true;
        		m_httpDirectAllowed = true;
        		m_faultToleranceAllowed = true;
                break;
            case PDTCODE_FT_PARTNER_EDITION:
                m_hasExpiration = true;
                // Same packing as the case above.
                m_expirationMonth = m_count >> 12;
                m_expirationYear  = m_count & 0xFFF;
        		m_interbrokerAllowed = true;
        		m_routingAllowed = true;
        		m_httpDirectAllowed = true;
        		m_faultToleranceAllowed = true;
                break;
            default:
                break;
    	}
    }

    public final String getProductName() {
        // A negative index means no product name is known, so the caller gets null instead of an
        // array index exception.
        if (m_productIndex < 0) return null;
        return PRODUCT_NAMES[m_productIndex];
    }

    public final boolean isEvaluationMode() {
        return m_eval;
    }

    public final boolean isInterbrokerAllowed() {
        return m_interbrokerAllowed;
    }

    public final boolean isRoutingAllowed() {
        return m_routingAllowed;
    }

    public final boolean isHttpDirectAllowed() {
        return m_httpDirectAllowed;
    }

    public final boolean isFaultToleranceAllowed() {
        return m_faultToleranceAllowed;
    }
    
 public final int getMaxConnections() {
        return m_maxConnections;
    }

    public final int getMaxIPAddresses() {
        return m_maxIPAddresses;
    }

    public final boolean hasExpiration() {
    	return m_hasExpiration;
    }

    public final int getExpirationMonth() {
        return m_expirationMonth;
    }

    public final int getExpirationYear() {
        return m_expirationYear;
    }

    /**
     * Returns the shared static array itself, the same instance on every call.
     */
    public final String[] getFeatureList() {
        return FEATURE_LIST;
    }

    /**
     * Maps each name in FEATURE_LIST to the matching getter's value as text, such as "true" or
     * "-1"; matching uses equals, so case and spacing must be exact, and a null or unknown name
     * falls through to null.
     */
    public final String getFeatureValue(final String name) {
        if (FEATURE_EVAL_MODE.equals(name)) {
            return String.valueOf(isEvaluationMode());
        }
        else if (FEATURE_EVAL_PERIOD.equals(name)) {
            return String.valueOf(getEvaluationPeriod());
        }
        else if (FEATURE_EXPIRES.equals(name)) {
            return String.valueOf(hasExpiration());
        }
        else if (FEATURE_EXPIRATION_MONTH.equals(name)) {
            return String.valueOf(getExpirationMonth());
        }
        else if (FEATURE_EXPIRATION_YEAR.equals(name)) {
            return String.valueOf(getExpirationYear());
        }
        else if (FEATURE_INTERBROKER.equals(name)) {
            return String.valueOf(isInterbrokerAllowed());
        }
        else if (FEATURE_DRA.equals(name)) {
            return String.valueOf(isRoutingAllowed());
        }
        else if (FEATURE_HTTP_DIRECT.equals(name)) {
            return String.valueOf(isHttpDirectAllowed());
        }
        else if (FEATURE_MAX_CONNECTIONS.equals(name)) {
            return String.valueOf(getMaxConnections());
        }
        else if (FEATURE_MAX_IP_ADDRESSES.equals(name)) {
            return String.valueOf(getMaxIPAddresses());
        }
        else if (FEATURE_FT.equals(name)) {
            return String.valueOf(isFaultToleranceAllowed());
        }
        else {
            return null;
        }
    }
}
