package progress.message.broker;

import progress.message.util.license.LicenseDecoder;
import com.bradetec.mf.common.license.ProductDecoder;

/**
 * This class decodes product codes for broker.
 * <P>
 * Construct a {@link BrokerProductDecoder} object and call
 * {@link BrokerProductDecoder#getProductName}. If the call returns a null
 * value, the product code is not one of the known broker products.
 */

public final class BrokerProductDecoder extends ProductDecoder {
  /** SonicMQ Developer Edition */
  public static final int PDTCODE_PROFDEVELOPER = 3117;
  /**
   * SonicMQ fault tolerance (FT) evaluation
   */
  public static final int PDTCODE_FT_EVALUATION_EDITION = 7704;
  /**
   * SonicMQ fault tolerance (FT) edition
   */
  public static final int PDTCODE_FT = 2486;
  /**
   * Enterprise Edition product code.
   */
  public static final int PDTCODE_ENTERPRISE = 43;
  /**
   * SonicMQ Enterprise Developer Edition
   */
  public static final int PDTCODE_ENTERPRISE_PROFDEVELOPER = 9117;
  /**
   * SonicMQ Enterprise Evaluation Edition
   */
  public static final int PDTCODE_ENTERPRISE_EVALUATION_EDITION = 9704;

  /**
   * Hard limit on number of connections
   */
  public static final int MAX_CONN_HARD_LIMIT = 1500;  // Absolute max number of connections

  /**
   * Soft limit on number of connections
   */
  public static final int MAX_CONN_SOFT_LIMIT = 1200;  // Max limit before warning is issued

  /**
   * Parallel to PRODUCT_NAMES: the code at index i is named by the string at index i.
   * getProductName relies on this through m_productIndex, so add, remove or reorder entries in
   * both arrays together.
   */
  private static final int[] PRODUCT_CODES = {
    PDTCODE_PROFDEVELOPER,
    PDTCODE_FT_EVALUATION_EDITION,
    PDTCODE_FT,
    PDTCODE_ENTERPRISE,
    PDTCODE_ENTERPRISE_PROFDEVELOPER,
    PDTCODE_ENTERPRISE_EVALUATION_EDITION
  };

  /**
   * Same order as PRODUCT_CODES. A missing entry here makes getProductName throw
   * ArrayIndexOutOfBoundsException for the codes at the end.
   */
  private static final String[] PRODUCT_NAMES = {
    "SonicMQ Developer Edition",             // PROF_DEVELOPER
    "SonicMQ Evaluation Edition",            // FT_EVALUATION
    "SonicMQ",                               // FT
    "SonicMQ Enterprise Edition",            // ENTERPRISE
    "SonicMQ Enterprise Developer Edition",  // ENTERPRISE_PROF_DEVELOPER
    "SonicMQ Enterprise Evaluation Edition"  // ENTERPRISE_EVALUATION
  };

  // License feature strings
  /** Whether or not Evaluation Mode is enabled */
  public static final String FEATURE_EVAL_MODE = "Evaluation Mode";
  /** License period if in Evaluation Mode */
  public static final String FEATURE_EVAL_PERIOD = "Evaluation Period";
  /** Whether or not this license expires */
  public static final String FEATURE_EXPIRES = "Expires";
  /** The month when this license expires */
  public static final String FEATURE_EXPIRATION_MONTH = "Expiration Month";
  /** The year when this license expires */
  public static final String FEATURE_EXPIRATION_YEAR = "Expiration Year";
  /** Whether or not Interbroker communication is enabled */
  public static final String FEATURE_INTERBROKER = "Enable Interbroker";
  /** Whether or not Dynamic Routing is enabled */
  public static final String FEATURE_DRA = "Enable Dynamic Routing";
  /** Whether or not HTTP Direct is enabled */
  public static final String FEATURE_HTTP_DIRECT = "Enable HTTP Direct";
  /** The maximum number of connections allowed */
  public static final String FEATURE_MAX_CONNECTIONS = "Max Connections";
  /** The number of connections after which warnings will be issued */
  public static final String FEATURE_MAX_CONNECTIONS_WARNING = "Max Connections Warning";
  /** The maximum number of IP addresses which are allowed to connect */
  public static final String FEATURE_MAX_IP_ADDRESSES = "Max IP Addresses";
  /** Whether or not Fault Tolerance is enabled */
  public static final String FEATURE_FT = "Enable Fault Tolerance";

  /** List of all features */
  private static final String[] FEATURE_LIST = {
    FEATURE_EVAL_MODE, FEATURE_EVAL_PERIOD, FEATURE_EXPIRES,
    FEATURE_EXPIRATION_MONTH, FEATURE_EXPIRATION_YEAR,
    FEATURE_INTERBROKER, FEATURE_DRA, FEATURE_HTTP_DIRECT, FEATURE_FT,
    FEATURE_MAX_CONNECTIONS, FEATURE_MAX_CONNECTIONS_WARNING,
    FEATURE_MAX_IP_ADDRESSES
  };

  // internal variables.
  protected int m_maxConnections = -1;
  protected int m_maxConnectionsWarning = -1;
  protected int m_maxIPAddresses = -1;
  protected boolean m_interbrokerAllowed = false;
  protected boolean m_routingAllowed = false;
  protected boolean m_httpDirectAllowed = false;
  protected boolean m_faultToleranceAllowed = false;
  protected boolean m_hasExpiration = false; // does the license key expire?
  protected int m_expirationMonth = -1;
  protected int m_expirationYear = -1;
  protected boolean m_isEnterprise = false;

  /**
   * Create a decoder for Broker based on the version and control code.
   * Throws Exceptions when the version or control code is invalid.
   * 
   * @param version
   *          The version.
   * @param controlCode
   *          The control code.
   * @exception java.lang.Exception
   *              Decoding failed.
   */
  public BrokerProductDecoder(String version, String controlCode)
    throws Exception {
    // A failure in either decoding step leaves the constructor by exception, so no half-built
    // decoder is ever returned.
    super(version, controlCode);

    // This second decoder supplies the product, count and serial that validate reads below.
    LicenseDecoder ld = new LicenseDecoder(version, controlCode);

    // it is now safe to extract the fields and
    // validate their values.
    validate(ld);
  }

  /**
   * Validate the license fields and set corresponding internal flags.
   * 
   * @param ld
   *          The decoded key.
   */
  protected void validate(LicenseDecoder ld) {

    // set the productCode and productIndex
    int pdtCode = ld.getProduct();
    // Linear scan; six codes. When no code matches, m_productIndex is not assigned here, and
    // getProductName returns null only if it is negative.
    for (int i = 0; i < PRODUCT_CODES.length; i++) {
      if (pdtCode == PRODUCT_CODES[i]) {
        m_productIndex = i;
        break;
      }
    }
    // Stored even for unknown codes, so both switches below see the raw value.
    m_productCode = pdtCode;

    // retrieve the other license attributes
    m_count = ld.getCount();
    // For evaluation editions the count is also used as the evaluation period below.
    m_serial = ld.getSerial();

    // interpret the additional fields based on a particular product
    switch (m_productCode) {
      // An unknown product code matches no case here and leaves all four feature flags false.
      case PDTCODE_FT_EVALUATION_EDITION:
      case PDTCODE_ENTERPRISE_EVALUATION_EDITION:
        // these are the fields which needs to be set only
        // for the evaluation mode.
        m_eval = true;
        // The evaluation period comes from the count field. Non-evaluation codes never set m_eval
        // or m_evalPeriod here.
        m_evalPeriod = m_count;
        // break omitted (no break) -- features below need to be true for
        // product codes up to here
      case PDTCODE_ENTERPRISE_PROFDEVELOPER:
      case PDTCODE_ENTERPRISE:
      case PDTCODE_FT:
      case PDTCODE_PROFDEVELOPER:
        m_interbrokerAllowed = true;
        m_routingAllowed = true;
        m_httpDirectAllowed = true;
        m_faultToleranceAllowed = true;
        break;
    }

    // Enterprise codes have no connection cap. Every other code, including unknown ones, gets the
    // hard and soft caps unless the legacy property is set.
    switch (m_productCode) {
      case PDTCODE_ENTERPRISE:
      case PDTCODE_ENTERPRISE_PROFDEVELOPER:
      case PDTCODE_ENTERPRISE_EVALUATION_EDITION:
        // enterprise edition product codes, no max connection limits are enforced
        m_maxConnections = -1;
        m_maxConnectionsWarning = -1;
        m_isEnterprise = true;
        break;
      default:
        // Boolean.getBoolean reads a JVM system property and is true only for the value "true",
        // case ignored. If it is unset or has any other value, the 1500/1200 limits apply.
        if (Boolean.getBoolean("SonicMQ.legacy.connection.limiting")) {
          m_maxConnections = -1;    // This will allow an unlimited number of connections
          m_maxConnectionsWarning = -1; // This will disable the warning message
        } else {
          m_maxConnections = MAX_CONN_HARD_LIMIT;    // This will allow 1500 connections
          m_maxConnectionsWarning = MAX_CONN_SOFT_LIMIT; // This will enable the warning message at 1200 connections
        }
        m_isEnterprise = false;
        break;
    }
  }

  /**
   * Determine whether this is a key for an Enterprise product
   */
  public boolean isEnterprise() {
    return m_isEnterprise;
  }

  /**
   * Get the product name of the product code. If the decoded product code is
   * invalid, return <code>null</code>.
   * 
   * @return The product name.
   */
  public final String getProductName() {
    // A negative index means the decoded code matched none of PRODUCT_CODES.
    if (m_productIndex < 0)
      return null;
    else
      return PRODUCT_NAMES[m_productIndex];
  }

  /**
   * Get whether the product is in Evaluation Mode.
   * 
   * @return true If it is in evaluation mode.
   */
  public final boolean isEvaluationMode() {
    return m_eval;
  }

  /**
   * Get whether the product allows interbroker communications.
   * 
   * @return true if it allows interbroker communication.
   */
  public final boolean isInterbrokerAllowed() {
    return m_interbrokerAllowed;
  }

  /**
   * Get whether routing (DRA) is allowed.
   * 
   * @return true if routing is allowed.
   */
  public final boolean isRoutingAllowed() {
    return m_routingAllowed;
  }

  /**
   * Get whether HTTP direct is allowed.
   * 
   * @return true if HTTP direct is allowed.
   */
  public final boolean isHttpDirectAllowed() {
    return m_httpDirectAllowed;
  }

  /**
   * Get whether Fault Tolerance (FT) is allowed.
   * 
   * @return true if the Fault Tolerance (FT) is allowed.
   */
  public final boolean isFaultToleranceAllowed() {
    return m_faultToleranceAllowed;
  }

  /**
   * Get the max connection allowed by this product.
   * 
   * @return The max connection limit or -1 if it is unlimited.
   */
  public final int getMaxConnections() {
    return m_maxConnections;
  }

  /**
   * Get the max connection warning limit allowed by this product.
   *
   * @return The max connection warning limit or -1 if it is unlimited.
   */
  public final int getMaxConnectionsWarning() {
    return m_maxConnectionsWarning;
  }

  /**
   * Get the max unique IP addresses allowed by this product.
   * 
   * @return The max IP limit or -1 if it is unlimited.
   */
  public final int getMaxIPAddresses() {
    return m_maxIPAddresses;
  }

  /**
   * Get whether this license has an expiration date.
   * 
   * @return true if this license has an expiration date.
   */
  public final boolean hasExpiration() {
    return m_hasExpiration;
  }

  /**
   * Get the expiration month if the key has expiration.
   * 
   * @return -1 means no expiration. other values means the month.
   */
  public final int getExpirationMonth() {
    return m_expirationMonth;
  }

  /**
   * Get the expiration year if the key has expiration.
   * 
   * @return -1 means no expiration. other values means the year.
   */
  public final int getExpirationYear() {
    return m_expirationYear;
  }

  /**
   * Get the list of features
   * 
   * @return the feature list
   */
  public final String[] getFeatureList() {
    // Returns the shared static array itself, so a caller that changes an element changes it for
    // every decoder.
    return FEATURE_LIST;
  }

  /**
   * Get the current value for the feature represented by the static constants
   * found in this class.
   */
  public final String getFeatureValue(String feature) {
    // Each constant is the receiver of equals, so a null feature falls through to null without a
    // NullPointerException. Values come back as strings such as "true" or "-1".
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
    else if (FEATURE_INTERBROKER.equals(feature))
      return String.valueOf(isInterbrokerAllowed());
    else if (FEATURE_DRA.equals(feature))
      return String.valueOf(isRoutingAllowed());
    else if (FEATURE_HTTP_DIRECT.equals(feature))
      return String.valueOf(isHttpDirectAllowed());
    else if (FEATURE_MAX_CONNECTIONS.equals(feature))
      return String.valueOf(getMaxConnections());
    else if (FEATURE_MAX_CONNECTIONS_WARNING.equals(feature))
      return String.valueOf(getMaxConnectionsWarning());
    else if (FEATURE_MAX_IP_ADDRESSES.equals(feature))
      return String.valueOf(getMaxIPAddresses());
    else if (FEATURE_FT.equals(feature))
      return String.valueOf(isFaultToleranceAllowed());

    // null if we don't know the feature
    return null;
  }

}
