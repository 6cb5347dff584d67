/*
 * Holds constants for the primary/backup broker link: the internal subject prefix and its sublevel
 * names, the primary, backup and connect application ids with subject codes computed once at class
 * load, and connection retry, keepalive and timeout settings.
 */
package progress.message.ft;

import progress.message.broker.Config;
import progress.message.zclient.SubjectUtil;

public final class FailoverConfig
{
   static boolean FORWARD_SUBSCRIPTIONS = true;
   static boolean DEBUG = Config.DEBUG;

   public static final String PREFIX_CAT = "$ISYS.FT";
   public static final String CONVERT_SUBLEVEL = "CONVERT";
   public static final String STATE_EXCHANGE_SUBLEVEL = "STATE_EXCHANGE";
   public static final String ACK_XCHG_SUBLEVEL = "ACK_EXCHANGE";
   public static final String REMOTE_ADMIN_NOTIFICATION_SUBLEVEL =
      "REMOTE_ADMIN_NOTIFICATION";
   public static final String PUBSUB_DB_SYNC_XCHG_SUBLEVEL =
      "PUBSUB_DB_SYNC_EXCHANGE";
   public static final String PUBSUB_DB_SYNC_XCHG_V2_SUBLEVEL =
      "PUBSUB_DB_SYNC_EXCHANGE1";
   public static final String QUEUE_DB_SYNC_XCHG_SUBLEVEL =
      "QUEUE_DB_SYNC_EXCHANGE";
   static final int ADMIN_SHUTDOWN = 1001;

   public static final String RM_PRIMARY_APPID = "PRIMARY";
   /**
    * Each code is computed over the whole id string, from index 0 to its length.
    */
   public static final int RM_PRIMARY_APPID_SCODE =
      SubjectUtil.computeSCode(RM_PRIMARY_APPID, 0, RM_PRIMARY_APPID.length());
   public static final String RM_BACKUP_APPID = "BACKUP";
   public static final int RM_BACKUP_APPID_SCODE =
      SubjectUtil.computeSCode(RM_BACKUP_APPID, 0, RM_BACKUP_APPID.length());
   /**
    * Chosen from Config.PRIMARY when the class initializes, so RM_APPID_SCODE equals either
    * RM_PRIMARY_APPID_SCODE or RM_BACKUP_APPID_SCODE.
    */
   public static final String RM_APPID =
      Config.PRIMARY ? RM_PRIMARY_APPID : RM_BACKUP_APPID;
   public static final int RM_APPID_SCODE =
      SubjectUtil.computeSCode(RM_APPID, 0, RM_APPID.length());
   
   public static final String RM_CONNECT_APPID = "FailoverBroker connect";
   public static final int RM_CONNECT_APPID_SCODE =
      SubjectUtil.computeSCode(RM_CONNECT_APPID, 0, RM_CONNECT_APPID.length());

   public static final int CONFIG_CONNECT_RETRY_INTERVAL = 20000;
   public static final int CONFIG_CONNECT_KEEPALIVE_INTERVAL = 30000; // 30 seconds
   public static final String CONFIG_CONNECT_KEEPALIVE_SUBJECT = "$ISYS.null";
   public static final int CONFIG_REQ_TIMEOUT_SEC = 30;
   public static final int GET_CONFIG_REPLY_MSG_LEN = 10000; 
   
   /**
    * Joins the prefix and subject with a dot, so addPrefix(CONVERT_SUBLEVEL) gives
    * "$ISYS.FT.CONVERT".
    */
   public static final String addPrefix(String subject)
   {
      return PREFIX_CAT + "." + subject;
   }
   
}
