package progress.message.broker;

import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

import progress.message.zclient.DebugObject;

/**
 * Holds the metric facilities and which of them are enabled.
 * 
 * The enabled facilities are read from Config.METRICS_ENABLE, which allows
 * selective facilities to be enabled or disabled to minimize the disruption
 * to the broker by the monitoring.
 */

public final class StatsMetrics extends DebugObject
{
    // Constants for enabling metrics for different facilities
    public static final int ENABLE_STATS_MISC           = 1<<StatsMetrics.FACILITY_MISC;
    /**
     * Each mask is one bit at the facility index, e.g. FACILITY_PTP 5 gives 1<<5 = 32; these use
     * FACILITY_ constants declared below, which is fine because they are compile-time constants.
     */
    public static final int ENABLE_STATS_SYSTEM         = 1<<StatsMetrics.FACILITY_SYSTEM;
    public static final int ENABLE_STATS_LOG            = 1<<StatsMetrics.FACILITY_LOG;
    public static final int ENABLE_STATS_DATABASE       = 1<<StatsMetrics.FACILITY_DATABASE;
    public static final int ENABLE_STATS_PUBSUB         = 1<<StatsMetrics.FACILITY_PUBSUB;
    public static final int ENABLE_STATS_PTP            = 1<<StatsMetrics.FACILITY_PTP;
    public static final int ENABLE_STATS_TRANSACTION    = 1<<StatsMetrics.FACILITY_TRANSACTION;
    public static final int ENABLE_STATS_FLOW_CONTROL   = 1<<StatsMetrics.FACILITY_FLOW_CONTROL;


    /**
     * All eight bits set, 0xFF.
     */
    public static final int ENABLE_STATS_ALL  = ENABLE_STATS_MISC | ENABLE_STATS_SYSTEM |
        ENABLE_STATS_LOG | ENABLE_STATS_DATABASE | ENABLE_STATS_PUBSUB | ENABLE_STATS_PTP | 
        ENABLE_STATS_TRANSACTION | ENABLE_STATS_FLOW_CONTROL;

    public static final int ENABLE_STATS_NONE = 0; 

    // Constants for metrics by facility
    public static final int FACILITY_MISC           = 0;
    /**
     * These values index facilityConfigCodes, facilityMasks, facilityDisplayNames and metricIds,
     * so all four arrays must stay in this order.
     */
    public static final int FACILITY_SYSTEM         = 1;
    public static final int FACILITY_LOG            = 2;
    public static final int FACILITY_DATABASE       = 3;
    public static final int FACILITY_PUBSUB         = 4;
    public static final int FACILITY_PTP            = 5;
    public static final int FACILITY_TRANSACTION    = 6;
    public static final int FACILITY_FLOW_CONTROL   = 7;

    // should always be last.
    public static final int NUM_FACILITIES          = FACILITY_FLOW_CONTROL+1;

    private static final String[] facilityConfigCodes = {"MISC", "SYSTEM", "LOG", "DATABASE", "PUBSUB", "PTP",
                                              "TRANSACTION", "FLOW_CONTROL"};
    private static final int[] facilityMasks={ENABLE_STATS_MISC,ENABLE_STATS_SYSTEM,ENABLE_STATS_LOG,
                                              ENABLE_STATS_DATABASE, ENABLE_STATS_PUBSUB, ENABLE_STATS_PTP,
                                              ENABLE_STATS_TRANSACTION, ENABLE_STATS_FLOW_CONTROL};
    public static final List<String> facilityDisplayNames = Arrays.asList(new String[]{"MISC", "SYSTEM", "LOG", "DATABASE", "PUBSUB", "PTP",
            "TRANSACTION", "FLOW_CONTROL"});
    

    // last metric id handed out for each facility.
    private static int[] metricIds = {GetStats.NUM_MISC_METRICS,GetStats.NUM_SYSTEM_METRICS,GetStats.NUM_LOG_METRICS,GetStats.NUM_DATABASE_METRICS,GetStats.NUM_PUBSUB_METRICS,GetStats.NUM_PTP_METRICS,GetStats.NUM_TRANSACTION_METRICS,GetStats.NUM_FLOW_CONTROL_METRICS};

    /**
     * Get a new metric id for a particular facility.
     * 
     * @param facility one of the FACILITY_ constants defined in this class.
     * @return a new and unique metric id for the facility specified.
     */
    public static int getNewMetricIdForFacility( int facility )
    {
        // Not synchronized; concurrent callers can receive the same id.
        metricIds[facility]++;
        return metricIds[facility];
    }

    /*
     * Different piece of the broker will have different techniques of
     * how they get and set stats.
     */
    StatsMetrics()
    {
        super("StatsMetrics");
        String enabledList = Config.METRICS_ENABLE;
        // Comma-separated, case-insensitive; blank entries between commas are skipped by
        // StringTokenizer.
        StringTokenizer st = new StringTokenizer(enabledList, ",");
        // statsEnable is static, so every new instance reparses and overwrites the setting for the
        // whole broker.
        statsEnable =0; // default.
        while(st.hasMoreTokens()) {
            //parse the list of things to be enabled
            String tok =st.nextToken();
            tok = tok.toUpperCase();
            // ALL or NONE ends parsing and discards any facilities listed before it, e.g.
            // "PTP,NONE" gives 0.
            if(tok.equals("ALL")) {
                statsEnable = ENABLE_STATS_ALL;
                debugEnablingStats( tok );
                break;
            } else  if (tok.equals("NONE")) {
                statsEnable = ENABLE_STATS_NONE;
                debugEnablingStats( tok );
                break;
            } else {
                // Unknown tokens match no code and are ignored without error.
                for ( int i = 0; i < facilityConfigCodes.length; i++ )
                {
                    if ( facilityConfigCodes[i].equals( tok) ){
                        statsEnable |= facilityMasks[i];
                        debugEnablingStats( tok );
                        break;
                    }
                }
            }
        }
        if ( DEBUG )
            debug("StatsEnable= "+statsEnable);

    }

    private void debugEnablingStats( String tok )
    {
        if ( DEBUG )
            debug("StatsMetrics: Enabling stats for " + tok);
    }

    // Bitmask to determine if the particular metric is enabled
    // by default all of the metrics are disabled
    private static int statsEnable;

    /**
     * @param facilityCode - Given a facility determine if its
     * metrics are enabled
     * @return true if metrics of the particular facility are enabled; false otherwise 
     */
    public static boolean areStatsEnabled( int facilityCode )
    {
        // Throws ArrayIndexOutOfBoundsException for a code outside 0..NUM_FACILITIES-1. The
        // highest mask is 128, still positive in an int.
        return (statsEnable & facilityMasks[facilityCode]) > 0;
    }
    public static String getFacilityName( int facility )
    {
    	// Negative facilities are not checked and throw from List.get.
    	if(facility < facilityDisplayNames.size())
    		return facilityDisplayNames.get(facility);
    	return null;
    }

}  // end class StatsMetrics
