/*
 * Builds a display type code and a readable name for a client security context by sorting its
 * appid string into a category. The constructor tests the appid in a fixed order, and the first
 * match wins. The order is: the literal "Broker", the two routing appid forms that RouterManager
 * recognizes, a "$CONNECTION$" suffix, and then substring markers for sessions, credit streams,
 * subscribers, receivers and browsers. Both fields are set only in the constructor and are read
 * afterwards through getType and getName.
 */
package progress.message.broker;

import progress.message.gr.RouterManager;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.SessionConfig;

class BrokerSecurityContextDisplayInfo implements ClientSecurityContext.ISecurityContextDisplayInfo {
  private short m_displayType;
  private String m_displayName;
  
  BrokerSecurityContextDisplayInfo(ClientSecurityContext csc) {
    // figure out type & name from appid & uid
    String appid = csc.getAppid();
    String uid = csc.getUid();
    // These defaults stay in place when no branch below matches: type 0, with the raw appid as the
    // name.
    m_displayType = 0; // unknown
    m_displayName = appid;
    // A null appid returns early with a placeholder name, so none of the string tests below run on
    // null.
    if (appid == null) {
      m_displayName = "<appid-unset>";
      return;
    }
    
    // If the index arithmetic or a RouterManager call throws, the catch resets both fields to type
    // 0 and the raw appid.
    try {
      if (appid.equals("Broker")) {
        m_displayType = ClientSecurityContext.TYPE_BROKER; // cluster
        m_displayName = "SonicMQ.Cluster$" + uid;
      } else if (RouterManager.isRouterAppID(appid)) {
        m_displayType = ClientSecurityContext.TYPE_ROUTING; // routing link
        m_displayName = "SonicMQ.Routing$" + RouterManager.getRemoteNodeFromGRAppID(appid) 
            + '$' + RouterManager.getRemoteBrokerFromAppID(appid)
            + '$' + uid;
      } else if (RouterManager.isRemoteNodeGSAppID(appid)) {
          m_displayType = ClientSecurityContext.TYPE_ROUTING; // routing link
          m_displayName = "SonicMQ.Routing$" + RouterManager.getRemoteNodeFromGSAppID(appid) 
                  + '$' + RouterManager.getRemoteBrokerFromGSAppID(appid)
                  + '$' + uid;
      } else if (appid.endsWith("$CONNECTION$")) {
        // e.g. 
        // Broker$SonicMQ$admin:default@[127.0.0.1]:2165@[127.0.0.1]:2506$CONNECTION$
        m_displayType = ClientSecurityContext.TYPE_USER; // connection
        // Drops the last "$CONNECTION$" and everything after it, so "X$CONNECTION$" becomes "X".
        m_displayName = appid.substring(0, appid.lastIndexOf("$CONNECTION$"));
      } else {
        int idx;
        // Requires idx > 0, so an appid that begins with "$SESSION$" is not treated as a session
        // and goes on to the later tests.
        if ((idx = appid.indexOf("$SESSION$")) > 0 ) {
          // e.g. 
          // Broker$SonicMQ$admin:default@[127.0.0.1]:2124#3108$SESSION$JMSSessNameless$JMS$_0$2
          m_displayType = 4; // session
          int lastSep = appid.lastIndexOf("$");
          int sessNameIdx = idx + "$SESSION$".length();
          String name = "";
          if (sessNameIdx < lastSep) {
            // For the example above, lastSep is the final '$', so name is
            // ":JMSSessNameless$JMS$_0" and the display name becomes
            // "Session2:JMSSessNameless$JMS$_0". If nothing lies between the marker and the last
            // '$', name stays empty.
            name = ":" + appid.substring(sessNameIdx, lastSep);
          }
          // get sess id from last
          m_displayName = "Session" + appid.substring(lastSep + 1) + name;
        } else if (appid.indexOf("$CC$$TS$") >= 0) {
          // e.g. Broker$SonicMQ$admin:default@[127.0.0.1]:2112#2128$CC$$TS$_0$1M
          m_displayType = 9; // topic credit
          // Only the text after the last '$' is kept, so the example gives "TopicCC1M".
          m_displayName = "TopicCC" + appid.substring(appid.lastIndexOf("$") + 1);
        } else if (appid.indexOf("$DURABLE$$CC$") >= 0) {
          // This credit test must come before the startsWith("$DURABLE$") test below, or a
          // matching appid that also starts with "$DURABLE$" would get type 6.
          m_displayType = 10; // durable credit
          m_displayName = SessionConfig.getDurableSubNameFromAppid(appid);
        } else if (appid.indexOf("$CC$$QR$") >= 0) {
          // e.g. Broker$SonicMQ$admin:default@[127.0.0.1]:2112#2129$CC$$QR$_0$1M
          m_displayType = 11; // queue credit
          m_displayName = "QueueCC" + appid.substring(appid.lastIndexOf("$") + 1);
        } else if (appid.indexOf("$NONDURABLE$") >= 0) {
          // e.g. Broker$SonicMQ$admin:default@[127.0.0.1]:2113#0$NONDURABLE$_0
          m_displayType = 5; // non-durable subscriber
          m_displayName = "TopicSubscriber" + appid.substring(appid.lastIndexOf("$") + 1);
        } else if (appid.startsWith("$DURABLE$")) {
          m_displayType = 6; // durable subscriber
          m_displayName = SessionConfig.getDurableSubNameFromAppid(appid);
        } else if (appid.indexOf("$QR$") >= 0) {
          // e.g. Broker$SonicMQ$admin:default@[127.0.0.1]:2096$QR$_0
          m_displayType = 7; // queue receiver
          m_displayName = "QueueReceiver" + appid.substring(appid.lastIndexOf("$") + 1);
        } else if (appid.indexOf("$QB$") >= 0) {
          // e.g. Broker$SonicMQ$admin:default@[127.0.0.1]:2132$QB$QB0$mq.message$Training Queue
          m_displayType = 8; // queue browser
          m_displayName = "QueueBrowser" + appid.substring(appid.lastIndexOf("$") + 1);
        }
      }
    } catch (Exception e) {
      // e.g. StringIndexOutofBoundsEx
      m_displayType = 0; // unknown
      m_displayName = appid;
    }
  }

  /** @return display type of this client context.
   * @see progress.message.zclient.ClientSecurityContext.ISecurityContextDisplayInfo#getType() */
  @Override
  public short getType() {
    return m_displayType;
  }

  /** @return display name of this client context.
   * @see progress.message.zclient.ClientSecurityContext.ISecurityContextDisplayInfo#getName() */
  @Override
  public String getName() {
    return m_displayName;
  }
  
  
}
