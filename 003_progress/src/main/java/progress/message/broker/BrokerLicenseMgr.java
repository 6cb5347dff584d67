package progress.message.broker;

import com.bradetec.mf.common.license.LicenseMgr;
import com.bradetec.mq.components.BrokerComponent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.GregorianCalendar;
import java.util.Vector;

import progress.message.net.ProgressInetAddress;
import progress.message.resources.prMessageFormat;

/**
 * Wraps {@link com.bradetec.mf.common.license.LicenseMgr}, and manages
 * enforcing license keys.
 *
 */
public final class BrokerLicenseMgr extends LicenseMgr { 

    // This object will serve as a mutex object 
    // in the function checkConnectionLimit.
    // Some concurrently accessed static variables
    // will be locked with this object as well.
    private static final Object MAX_CONN_WARNING_MONITOR = new Object();
    
    // Default is 1 minute
    private static final long   MAX_CONN_WARNING_INTERVAL_MS_DEFAULT = 60000;
    
    // 0 means no Warn ; Negative means garbage, set this to default.
    
    // Time of the last connection limit warning; only accessed within
    // synchronized (BrokerLicenseMgr.MAX_CONN_WARNING_MONITOR).
    private static long m_maxConnLastWarning   = 0;
    
    /**
     * This is a system property variable that one may set
     * on the command line to override the default
     * interval between connection limit warnings.
     * It is the format of MILLISECONDS : 
     *    0  is off; Negative Values fall back to the default;
     *    Values below 60000 milliseconds == 1 Minute fall back to the default;
     */
    private static String MAX_CONN_WARNING_INTERVAL_MS_PROPERTY_NAME 
        = "MAX_CONN_WARNING_INTERVAL_MS";
    
    
    // Product parms.
    //
    private final int m_maxConnections;
    private final int m_maxConnectionsWarning;
    private final boolean m_enableSecurity;
    private final boolean m_enableQoP;
    private final boolean m_enableInterbroker;
    private final boolean m_enableRouting;
    private final boolean m_enableFaultTolerance;
    private final boolean m_enableHTTPDirect;
    private final boolean m_enableEnterpriseMode;

    private final int m_maxIPAddresses;
    private final boolean m_hasExpiration;
    private final int m_expirationMonth;
    private final int m_expirationYear;
    private final Vector<String> m_ipAddresses = new Vector<String>();

    // hold the single instance of the broker's license manager
    private static volatile BrokerLicenseMgr s_lm = null;
    
    private static final Object s_lmMonitor = new Object();

    private static long s_maxConnWarningIntervalMs ;
    
    static {
        // Runs once at class load, so the warning interval is fixed for the life of the process;
        // changing the system property later has no effect.
        initializeMaxConnWarningIntervalMs();
    }
    // Allow the sysadmin to override 
    private static void initializeMaxConnWarningIntervalMs() 
    {
        String sInfoMsg                  = "";
        String sWarnIntervalPropValue = "";
        // The default is set before anything else, so every early return or failure below leaves a
        // valid interval in place.
        s_maxConnWarningIntervalMs  
            = BrokerLicenseMgr.MAX_CONN_WARNING_INTERVAL_MS_DEFAULT;
        
        long iTemp;
        try
        {
            sWarnIntervalPropValue = System.getProperty(BrokerLicenseMgr.MAX_CONN_WARNING_INTERVAL_MS_PROPERTY_NAME);
            // With no property set, this returns before the log call at the end, so nothing is
            // logged.
            if (sWarnIntervalPropValue == null )
                return;
                
            // A value that is not numeric throws NumberFormatException. That is caught below, the
            // default is restored and the reason is logged.
            iTemp = Long.parseLong(sWarnIntervalPropValue);
            s_maxConnWarningIntervalMs = iTemp ;
            
            sInfoMsg = "[ " + BrokerLicenseMgr.MAX_CONN_WARNING_INTERVAL_MS_PROPERTY_NAME 
                    + "=" + sWarnIntervalPropValue  
                    + " ]";
            
        } catch (Exception e) {
            sInfoMsg  
                = " [ " + BrokerLicenseMgr.MAX_CONN_WARNING_INTERVAL_MS_PROPERTY_NAME
                        + "=" +   sWarnIntervalPropValue
                        + "; is not Numeric ]" 
                        + "; Defaults to " 
                        + BrokerLicenseMgr.MAX_CONN_WARNING_INTERVAL_MS_DEFAULT 
                        + "  " ;
            s_maxConnWarningIntervalMs 
                = BrokerLicenseMgr.MAX_CONN_WARNING_INTERVAL_MS_DEFAULT ;
                    
        }
        // Range rules: below 0 becomes 60000, from 1 to 59999 becomes 60000, and exactly 0 turns
        // warnings off. For example, a setting of 30000 ends up as 60000.
        if ( s_maxConnWarningIntervalMs < 0 )
        {
            sInfoMsg  = "[ " + BrokerLicenseMgr.MAX_CONN_WARNING_INTERVAL_MS_PROPERTY_NAME 
                    + "=" +   sWarnIntervalPropValue
                    + " ] < 0" 
                    + "; Defaults to " 
                    + BrokerLicenseMgr.MAX_CONN_WARNING_INTERVAL_MS_DEFAULT
                    + "  " ;
            s_maxConnWarningIntervalMs 
                = BrokerLicenseMgr.MAX_CONN_WARNING_INTERVAL_MS_DEFAULT ;
        }
        else if ( s_maxConnWarningIntervalMs > 0 
                 && s_maxConnWarningIntervalMs 
                     < BrokerLicenseMgr.MAX_CONN_WARNING_INTERVAL_MS_DEFAULT )
        {
            sInfoMsg  = "[ 0 < [ " + BrokerLicenseMgr.MAX_CONN_WARNING_INTERVAL_MS_PROPERTY_NAME 
                    + "=" +   sWarnIntervalPropValue
                    + " ]  < " 
                    + BrokerLicenseMgr.MAX_CONN_WARNING_INTERVAL_MS_DEFAULT 
                    + " ; Defaults to " 
                    + BrokerLicenseMgr.MAX_CONN_WARNING_INTERVAL_MS_DEFAULT
                    + "  " ;
            s_maxConnWarningIntervalMs 
                = BrokerLicenseMgr.MAX_CONN_WARNING_INTERVAL_MS_DEFAULT ;
        }
        else if ( 0 == s_maxConnWarningIntervalMs )
        {
            sInfoMsg  = "[ " + BrokerLicenseMgr.MAX_CONN_WARNING_INTERVAL_MS_PROPERTY_NAME 
                    + "=" +   sWarnIntervalPropValue
                    + " ] == 0" 
                    + " ; No Warning Messages Displayed "
                    ;
        }
        // This depends on the broker component context already being available when the class
        // loads. Any exception here fails class initialization.
        BrokerComponent.getComponentContext().logMessage(sInfoMsg, Config.INFO);
    }
    
    /**
     * This looks up the current MAJOR_VERSION and MINOR_VERSION dynamically to
     * build the version string needed to find the product.
     * 
     */
    private BrokerLicenseMgr(String controlCode) throws Exception {
        // The superclass is built from the same control code before any of the final fields here
        // are assigned.
        super(controlCode);

        // init decodes the code and throws if the product is not in the permitted list, so
        // construction fails before any limits are read.
        init(controlCode);

        // new method has all info in product decoder
        BrokerProductDecoder pd = new BrokerProductDecoder(Config.MAJOR_VERSION 
                                                           + "." 
                                                           + Config.MINOR_VERSION,
                                                           controlCode);

        m_maxConnections = pd.getMaxConnections();
        m_maxConnectionsWarning = pd.getMaxConnectionsWarning();
        m_maxIPAddresses = pd.getMaxIPAddresses();
        m_enableInterbroker = pd.isInterbrokerAllowed();
        
        // routing permission is taken from the license.
        m_enableRouting = pd.isRoutingAllowed();
        
        m_enableHTTPDirect = pd.isHttpDirectAllowed();
        m_enableEnterpriseMode = pd.isEnterprise();
        // Security and QoP are always enabled here, whatever the license says. Only Config can
        // turn them off in the banner.
        m_enableSecurity = true;
        m_enableQoP = true;
        m_enableFaultTolerance  = pd.isFaultToleranceAllowed();
        m_hasExpiration         = pd.hasExpiration();
        if (m_hasExpiration) {
            m_expirationMonth = pd.getExpirationMonth();
            m_expirationYear = pd.getExpirationYear();
        }
        else {
            // -1 marks "no expiration". checkExpiration returns early on m_hasExpiration and never
            // reads these values.
            m_expirationMonth = -1;
            m_expirationYear = -1;
        }
        
        if (DEBUG) {
            System.out.println("Product= " + m_product +
                               ", serial= " + m_serial);
            System.out.println("MaxConnections= " + m_maxConnections +
                               ", m_enableSecurity= " + m_enableSecurity +
                               ", m_enableQoP= " + m_enableQoP + 
                               ", m_enableInterbroker= " + m_enableInterbroker + 
                               ", m_enableRouting= " + m_enableRouting +
                               ", m_enableHTTPDirect= " + m_enableHTTPDirect);
        }
        
    }

    /**
     * Use this method to create the license manager. The first instance
     * created this way is the one returned via getLicenseMgr( ).
     * 
     * @param controlCode
     * @return the newly created license manager
     * @throws Exception
     */
    public static BrokerLicenseMgr createLicenseMgr(String controlCode)
    throws Exception {
        BrokerLicenseMgr lm;
        
        // A new instance is always built and returned, but only the first one created is kept in
        // s_lm and returned by getLicenseMgr. A constructor that throws leaves s_lm unchanged.
        synchronized(s_lmMonitor){
            lm = new BrokerLicenseMgr(controlCode);
            
            if (s_lm == null) {
                s_lm = lm;
            }
        }
        
        return lm;
    }

    /**
     * 
     * @return the first instance of BrokerLicenseMgr created via
     * createLicenseMgr, or null if none was created yet
     */
    public static BrokerLicenseMgr getLicenseMgr() {
        return s_lm;
    }

    protected void init(String controlCode) throws Exception
    {
        // new method has all info in product decoder
        BrokerProductDecoder pd = new BrokerProductDecoder(Config.MAJOR_VERSION 
                                                           + "." 
                                                           + Config.MINOR_VERSION,
                                                           controlCode);

        m_controlNumber = controlCode; // used for the license banner
        m_product = pd.getProductCode();
        m_productName = pd.getProductName();
        m_count = pd.getCount();
        m_serial = pd.getSerialNumber();

         // which mode are we in, eval or production
        m_eval = pd.isEvaluationMode();
        if (m_eval) {
            // m_evalPeriod is only set in evaluation mode. evalExpiredCheck reads it only when
            // m_eval is true.
            m_evalPeriod = pd.getEvaluationPeriod();
        }
        
        // Check to make sure that we are allowed to run on the specific
        // product.
        
        switch(m_product) {
            case 43:
            case 2486:
            case 3117:
            case 7704:
            case 9117:
            case 9704:
                break;
                
            default:
                // Any product code outside the cases above rejects the license.
                throw new Exception(prAccessor.getString("STR293"));
        }

    }

    /** @return the name of the licensed product, as decoded from the control number */
    public String getProductName() {
        return m_productName;
    }

    public String getLicenseBanner() {
        StringBuffer licenseBanner = new StringBuffer();
        Object obj[] = null;

        // broker and routing names
        obj = new Object[] { Config.BROKER_NAME, 
                             Config.ROUTING_NODE_NAME };
        licenseBanner.append('\t');
        licenseBanner.append(prMessageFormat.format(prAccessor.getString("BROKER_NAMES"), obj));
        licenseBanner.append(Broker.NEWLINE);

        // Be sure to notifiy users if they are using an evaluation license key.
        //
        if (m_eval) {
            obj = new Object[] { new Integer(m_count).toString() };
            licenseBanner.append('\t');
            licenseBanner.append(prMessageFormat.format(prAccessor.getString("EVAL_NOTIFICATION1"), obj));
            licenseBanner.append(Broker.NEWLINE);
            licenseBanner.append('\t');
            licenseBanner.append(prAccessor.getString("EVAL_NOTIFICATION2"));
            licenseBanner.append(Broker.NEWLINE);
            licenseBanner.append('\t');
            licenseBanner.append(prAccessor.getString("EVAL_NOTIFICATION3"));
            licenseBanner.append(Broker.NEWLINE);            
        }
        //ExpirationDate (of evaluation license)
        if (m_hasExpiration) {
            Integer month = new Integer(m_expirationMonth);
            Integer year  = new Integer(m_expirationYear);
            obj = new Object[] { month.toString(), year.toString() };
            licenseBanner.append('\t');
            licenseBanner.append(prMessageFormat.format(prAccessor.getString("LICENSE_KEY_EXPIRATION_DATE"), obj));
            licenseBanner.append(Broker.NEWLINE);            
        }
        // Max Connections
        //
        licenseBanner.append('\t');
        // -1 means unlimited for both the license limit and the config limit. The "unlimited" line
        // appears only when both are -1.
        if (m_maxConnections == -1 && Config.MAX_CONNECTIONS == -1) {
            licenseBanner.append(prAccessor.getString("STR201"));
        }
        else {
            // pick the smaller of the two connection limits
            // (unlimited also takes a backseat to a real max)
            //
            int licenseKeyConnLimit = (m_maxConnections == -1 ? Integer.MAX_VALUE : 
                                                                m_maxConnections);
            int configConnLimit = (Config.MAX_CONNECTIONS == -1 ? Integer.MAX_VALUE : 
                                                                  Config.MAX_CONNECTIONS);

            if (licenseKeyConnLimit <= configConnLimit) {
                obj = new Object[] { new Integer(m_maxConnections).toString() };
                licenseBanner.append(prMessageFormat.format(prAccessor.getString("STR292a"), obj));
            }
            else {
                obj = new Object[] { new Integer(Config.MAX_CONNECTIONS).toString() };
                licenseBanner.append(prMessageFormat.format(prAccessor.getString("STR292b"), obj));
            }   
        }
        licenseBanner.append(Broker.NEWLINE);
    
        // Security, QoP and Interbroker
        //
        // Security overrides QoP. Config overrides license key.
        //
        boolean securityDisabled = (! m_enableSecurity || ! Config.ENABLE_SECURITY);
        // When security is disabled, the QoP note is left out: qopDisabled is forced false so only
        // the security state is shown.
        boolean qopDisabled = (securityDisabled) ? false : 
                              (! m_enableQoP || ! Config.ENABLE_QOPSECURITY);
        
        // Interbroker based on the license key and broker config.
        //
        boolean interbrokerDisabled = (! m_enableInterbroker || 
                                       ! Config.ENABLE_INTERBROKER);
        obj = new Object[] {((securityDisabled) ? 
                                prAccessor.getString("DISABLED") :
                                prAccessor.getString("ENABLED")), 
                            ((qopDisabled) ? 
                                prAccessor.getString("STR207") : ""),
                            ((interbrokerDisabled) ? 
                                prAccessor.getString("DISABLED") :
                                prAccessor.getString("ENABLED"))};
        licenseBanner.append('\t');
        licenseBanner.append(prMessageFormat.format(prAccessor.getString("STR206"), obj));
        licenseBanner.append(Broker.NEWLINE);
       
        // Routing (by config) and HTTP Direct
        //
        obj = new Object[] {((Config.ENABLE_ROUTING) ? prAccessor.getString("ENABLED") : 
        	                                           prAccessor.getString("DISABLED")),
        	                ((Config.ENABLE_HTTP_DIRECT) ? prAccessor.getString("ENABLED") : 
        	                                               prAccessor.getString("DISABLED"))};
        licenseBanner.append('\t');
        licenseBanner.append(prMessageFormat.format(prAccessor.getString("STR206a"), obj));
        licenseBanner.append(Broker.NEWLINE);
        
        //IP adress limitations
        if (m_maxIPAddresses > 0) {
            licenseBanner.append('\t');
            if (m_maxIPAddresses == 1) {
                licenseBanner.append(prAccessor.getString("IP_ADDRESS_LIMITONE"));
            }
            else {
                obj = new Object[] { new Integer(m_maxIPAddresses).toString() };
                licenseBanner.append(prMessageFormat.format(prAccessor.getString("IP_ADDRESS_LIMIT"), obj));
            }
            licenseBanner.append(Broker.NEWLINE);
        }
       
        // Dynamic host binding
        obj = new Object[] {((Config.USE_DYNAMIC_HOST_BINDING) ? prAccessor.getString("ENABLED") : 
                                                               prAccessor.getString("DISABLED"))};
        licenseBanner.append('\t');
        licenseBanner.append(prMessageFormat.format(prAccessor.getString("STR206b"), obj));
        licenseBanner.append(Broker.NEWLINE);
        return licenseBanner.toString();
    }
    
    private static boolean checkLicenseLimit(int num_connections ) {
        // This reads s_lm directly, so createLicenseMgr must have run first. Otherwise it throws a
        // NullPointerException.
        if ( BrokerLicenseMgr.s_lm.m_maxConnections == -1 ) 
            return true;
        
        if ( num_connections <= BrokerLicenseMgr.s_lm.m_maxConnections  ) 
            return true;
        else 
            return false;
    }
    
    private static boolean checkAdminLimit(int num_connections ) {
        if ( Config.MAX_CONNECTIONS == -1 ) 
            return true;
        
        if ( num_connections <= Config.MAX_CONNECTIONS  ) 
            return true;
        else 
            return false;
    }
    
    /**
     * Checks the connection count against the license and admin limits,
     * and emits warning messages based on the max number of connections.
     * 
     * @param num_connections total number of connections
     * @param numMFConnections number of MF connections, excluded from the admin limit
     * @return true if the connection count is within the limits
     */
    static boolean checkConnectionLimit( int num_connections, int numMFConnections ) 
    {
        // The license limit is checked against all connections, including MF connections. The
        // admin limit below counts only user connections.
        if ( BrokerLicenseMgr.checkLicenseLimit(num_connections) )
        {
            //
            // We only want to get into the synchronized
            // block if we have to do a warning.
            // 
            int maxConnWarning = BrokerLicenseMgr.s_lm.m_maxConnectionsWarning; 
            
            // A warning threshold of 0 or less, or an interval of 0, skips the warning path, so no
            // lock is taken.
            if (maxConnWarning > 0)
            {
                if (   ( num_connections >= maxConnWarning)
                     &&(       0 != BrokerLicenseMgr.s_maxConnWarningIntervalMs)  
                    )
                {
                    synchronized (BrokerLicenseMgr.MAX_CONN_WARNING_MONITOR) 
                    {
                        long now = System.currentTimeMillis();
                        // abs() also lets a warning through when the clock jumps backwards by more
                        // than the interval. At the default, at most one warning is logged per 60
                        // s across all threads.
                        if ( java.lang.Math.abs(now - BrokerLicenseMgr.m_maxConnLastWarning) 
                                > s_maxConnWarningIntervalMs )
                        {
                            String msg = prAccessor.format( "MAX_CONNECTIONS_WARNING", 
                                                         num_connections, 
                                                         BrokerLicenseMgr.s_lm.m_maxConnectionsWarning,
                                                         BrokerLicenseMgr.s_lm.m_maxConnections );
        
                            BrokerComponent.getComponentContext().logMessage(msg, Config.WARNING);
                            
                            BrokerLicenseMgr.m_maxConnLastWarning = now;
                        }
                    }
                }
            }

            // check user connections only..
            return BrokerLicenseMgr.checkAdminLimit(num_connections - numMFConnections);
                    
        } else {
            return false;
        }
        
    }

    public boolean isSecurityEnabled() {
        return m_enableSecurity;
    }

    public boolean isQoPEnabled() {
        return m_enableQoP;
    }
    
    public boolean isRoutingAllowed() {
        return m_enableRouting;
    }
        
    public boolean isInterbrokerAllowed() {
        return m_enableInterbroker;
    }
    
    public boolean isHTTPDirectAllowed() {
        return m_enableHTTPDirect;
    }
    
    public boolean isFaultToleranceAllowed() {
        return m_enableFaultTolerance;
    }

    public boolean isEnterpriseEdition() {
        return m_enableEnterpriseMode;
    }
    
    public boolean checkIPAddressLimit(String lookupIpAddress) {
        // -1 means no IP limit, and in that case nothing is recorded.
        if (m_maxIPAddresses == -1) {
            return true; //no limit
        }
        
        String ipAddress = lookupIpAddress;
        try {
            ProgressInetAddress address = ProgressInetAddress.getByName(ipAddress);
            // Loopback lookups are stored under the local host's address, so local connections
            // count as one source.
            if (address.isLoopbackAddress()) {
                ipAddress = ProgressInetAddress.getLocalHost().getHostAddress(false); 
            }
            else {
                ipAddress = address.getHostAddress(false);
            }
        }
        catch (UnknownHostException e) {
            // keep the address as given
        }  
        
        //see if we've seen this ip address already
        if (m_ipAddresses.contains(ipAddress)) {
            return true;
        }

        int numIPSources = m_ipAddresses.size();
        
        //have we hit the limit?
        if (numIPSources >= m_maxIPAddresses) {
            String msgFmt = prAccessor.getString("IP_ADDRESS_DISALLOW");
            String [] mObj = { ipAddress };
            String msg = prMessageFormat.format(msgFmt, mObj);  
            BrokerComponent.getComponentContext().logMessage(msg, Config.WARNING);
            return false;
        }
        
        String msgFmt = prAccessor.getString("IP_ADDRESS_ALLOW");
        String [] mObj = { ipAddress };
        String msg = prMessageFormat.format(msgFmt, mObj);  
        BrokerComponent.getComponentContext().logMessage(msg, Config.INFO);
        
        //if not, register it and return success
        m_ipAddresses.addElement(ipAddress);
        return true;
    }    

    /**
     * This checks the log file to try to determine when the eval started for
     * this broker. if the eval period, counted from that start, ends before
     * the present date, then the license is considered expired. Note: we have
     * to create a logFile as one doesn't exist yet because the broker is starting.
     * 
     * @throws EStartupFailure
     */
    protected void evalExpiredCheck() throws Exception {

        // check to see if we haven't been enabled for evaluation
        if (! m_eval) {
            return;
        }

        // hold the result of the check
        boolean evalExpired = false;

        // log file for this broker which we'll open to check timestamp
        LogFile lf = null;

        // first create a log file
        try {
            lf = new LogFile();
            // A log file is opened just to read its timestamp, which is taken as the start of the
            // evaluation period.
            lf.open();
        }
        // yikes - can't locate the log file, exit
        catch (FileNotFoundException fnfe) {
            throw new EStartupFailure(prAccessor.getString("STR215"));
        }
        catch (IOException ioe) {
            throw new EStartupFailure(prAccessor.getString("STR216") + ioe);
        }

        // get timestamp of when the eval period started.
        //
        // License duration is in DAYS
        //
        // Convert to start of trial period to 1970-epoch and
        // add the lincense duration converted to milliseconds
        // to get the 1970-epoch.
        //
        long timestamp = lf.getTimestamp();
        long trialPeriodInDays = super.m_evalPeriod;
        // Days are converted to milliseconds using a long multiplier. For example, 30 days gives
        // 30 × 86,400,000 = 2,592,000,000 ms.
        long evalPeriodInMilliSecs = trialPeriodInDays * (1000 * 60 * 60 * 24);
        long expTime = timestamp + evalPeriodInMilliSecs;
        
        // if the exp time is in the past, then the eval is expired!
        //
        if (expTime < System.currentTimeMillis()) {
            evalExpired = true;
        }

        try {
            lf.close();
        }
        catch (IOException ioe) {
            // If close fails, this exception is thrown even when the evaluation has expired, so
            // the expiry exception is never reached.
            throw new ELogFileException(prAccessor.getString("LOG_FILE_CLOSE_ERROR") + ioe);
        }
        
        // everything was kosher, return and startup went well.
        if (!evalExpired) {
            return;
        }

        // bummer - an evaluation license had expired, tell the admin all about it
        // and throw an exception so the broker shuts down
        Object obj[] = { new Integer(m_count).toString() };
        throw new EExpiredEvaluationLicenseKey(MessageFormat.format(prAccessor.getString("EVAL_PERIOD_EXPIRED"), obj));
    }

    protected void checkExpiration() throws EExpiredEvaluationLicenseKey {

        if (!m_hasExpiration) {
            return;
        }

        // holding date of expiration: the first day of the expiration month.
        //
        // GregorianCalendar months are zero-based, so we adjust by 1 month.
        int year  = m_expirationYear;
        // The stored month is 1-based, while GregorianCalendar months are 0-based. For example, a
        // stored 3 (March) becomes 2.
        int month =  m_expirationMonth - 1;        
        int day   =  1;
        GregorianCalendar expirationDate = new GregorianCalendar(year, month, day);

        // hold date of when started
        GregorianCalendar today = new GregorianCalendar();

        // if the expiration date is reached, the license is expired!
        //
        if (!today.before(expirationDate)) {
            Object obj[] = { expirationDate.getTime().toString() };
            throw new EExpiredEvaluationLicenseKey(MessageFormat.format(prAccessor.getString("LICENSE_KEY_EXPIRED"), obj));
        }
    }
    
    /**
     * This records the address without checking the limit or normalizing it, unlike
     * checkIPAddressLimit. Differently written forms can therefore take separate slots.
     */
    public void registerIPAddressInUse(String ipAddress) {
        if (m_maxIPAddresses == -1) {
            return; //no limit
        }
        
        if (m_ipAddresses.contains(ipAddress)) {
            return;
        }
        
        m_ipAddresses.addElement(ipAddress);
    }
}
