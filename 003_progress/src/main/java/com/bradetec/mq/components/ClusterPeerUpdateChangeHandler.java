/*
 * Keeps the interbroker cluster configuration and the acceptor change bindings in step with
 * changes to a cluster's member attributes. When a delta arrives, itemModified first handles
 * removed members: it drops each one from the broker-name map and the config bean, then unbinds
 * its delegator. If the local broker itself was removed, a warning is logged and added members are
 * ignored. Otherwise each added member's reference is resolved to its configuration, the peer info
 * table is refreshed, and the broker is registered and bound. The shared static context, broker
 * and attributes holder must be supplied through init first.
 */
package com.bradetec.mq.components;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.NotModifiedAttException;
import com.bradetec.mf.common.config.Reference;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Hashtable;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.Broker;
import progress.message.broker.FTPairPeerInfoHolder;
import progress.message.db.EDatabaseException;
import progress.message.interbroker.IBConfigBean;
import progress.message.interbroker.Interbroker;
import progress.message.broker.Config;

/**
 *  Keeps the interbroker cluster configuration in sync with brokers being
 *  added to or removed from the cluster's member attributes.
 */
public class ClusterPeerUpdateChangeHandler implements IAttributeChangeHandler {

  
  private String m_clusterName;
  
  // Binds and unbinds the acceptor change delegators of the cluster's brokers.
  private ConfigurationChangeBindHelper m_bindHelper;
  
  /**
   * Static, so all handler instances share it, and each constructor call overwrites it with the
   * local broker's name; it is compared against removed brokers to detect that this broker left
   * the cluster.
   */
  private static volatile String m_brokerName;
  
  // brokerNames stores the mapping from a cluster member attribute name
  // to the broker's name
  private HashMap m_brokerNames;
  
  /**
   * Only when true are skipped members reported, on standard output.
   */
  private boolean TRACE = false;
  
  
  /**
   * Shared by all instances and set only through init; itemModified uses s_context for logging and
   * for resolving peer configurations.
   */
  private static volatile IComponentContext s_context;
  private static volatile Broker s_broker;
  private static volatile AttributesHolder s_attributesHolder;
  
  /**
   * Single lock guarding the one-time assignment of all three static fields.
   */
  private static final Object DOUBLE_CHECK_LOCK_OBJ = new Object();
  
  /**
   *  Sets the shared context, broker and attributes holder only once, using
   *  the double-if pattern on the volatile fields.
   */
  public static void init(IComponentContext context,
                           Broker broker,
                           AttributesHolder attributesHolder)
  {
    // Each field is assigned only while it is still null, so init(a, ...) followed by init(b, ...)
    // keeps a; a null argument leaves that field open for a later call.
    if (s_context == null) {
      synchronized (DOUBLE_CHECK_LOCK_OBJ) {
        if (s_context == null) {
          s_context = context;
        }
      }
    }
    
    if (s_broker == null) {
      synchronized (DOUBLE_CHECK_LOCK_OBJ) {
        if (s_broker == null) {
          s_broker = broker;
        }
      }
    }
    
    if (s_attributesHolder == null) {
      synchronized (DOUBLE_CHECK_LOCK_OBJ) {
        if (s_attributesHolder == null) {
          s_attributesHolder = attributesHolder;
        }
      }
    }
}

  
  public ClusterPeerUpdateChangeHandler(ConfigurationChangeBindHelper bindHelper,
                                        String clusterName,
                                        HashMap brokerNameMap)
  {
    m_bindHelper = bindHelper;
    m_clusterName = clusterName;
    // The broker-name map is kept by reference, so additions and removals made here change the
    // caller's map.
    m_brokerName = BrokerComponent.getBrokerComponent().getBrokerName();    
    m_brokerNames = brokerNameMap;
    
  } // end ClusterPeerUpdateChangeHandler  
  
  
  @Override
  public void itemDeleted() {
    // do nothing
  }
  

  // Handles removed members first; if this broker itself was removed,
  // logs it and skips adding new members.
  @Override
  public synchronized void itemModified(Object newValue) {
    
    
    // Deltas arriving before init has supplied the broker and the attributes holder are dropped,
    // not queued.
    if (s_broker == null || s_attributesHolder == null) {
      return;
    }
    
    if (newValue == null) return;
    
    // A non-null value that is not an IDeltaAttributeSet fails here with ClassCastException.
    IDeltaAttributeSet delta = (IDeltaAttributeSet) newValue;
    
    // Config bean updates use the agent registrar's collective name, not the cluster name given to
    // the constructor.
    String clusterName = AgentRegistrar.getAgentRegistrar().getCollective();
    
    String[] removedClusterMembers = delta.getDeletedAttributesNames();
    boolean isBrokerStillInCluster = true;  
    // Removals are processed before additions; the helper reports true when the local broker was
    // among them, hence the negation.
    if (removedClusterMembers.length > 0) {
      isBrokerStillInCluster = !handleRemovedClusterMembers(removedClusterMembers,
                                                            clusterName);
    }
    
    // Once this broker has left the cluster, members added in the same delta are not registered.
    if (!isBrokerStillInCluster) {
      String msg = MessageFormat.format(prAccessor.getString("BROKER_REMOVED_FROM_CLUSTER"),
                                        m_brokerName);
      s_context.logMessage(msg, Config.WARNING);
      return;
    }
    
    String[] newClusterMembers = delta.getNewAttributesNames();
    if (newClusterMembers.length > 0) {
      handleNewClusterMembers(delta, newClusterMembers, clusterName);
    }
        
    return;
    
  } // end itemModified
  
  
  private void handleNewClusterMembers(IDeltaAttributeSet delta,
                                       String[] newClusterMembers,
                                       String clusterName) 
  {
    IBConfigBean configBean = Interbroker.getInterbroker().getConfigConnectionMgr().getConfigBean();
    String brokerName = null;
    
    for (int i = 0; i < newClusterMembers.length; i++) {
      
      String attributeName = newClusterMembers[i];
      
      brokerName = null;
      try {
        // Each new member value is a Reference whose element name is the peer's configuration id.
        Object obj = delta.getNewValue(attributeName);
        Reference peerRef = (Reference) obj;
        String peerCID = peerRef.getElementName();
        IElement peerConfigElem = s_context.getConfiguration(peerCID, true);
        // need this for brokerName
        IAttributeSet peerDefaultAS = peerConfigElem.getAttributes();
        brokerName = (String) peerDefaultAS.getAttribute("BROKER_NAME");
        // Recording attribute-to-broker mapping lets a later deletion of this attribute find the
        // broker to remove.
        m_brokerNames.put(attributeName, brokerName);
        
        IElement primarybce = peerConfigElem;
        FTPairPeerInfoHolder holder = ConfigPropertiesPopulator.getFTPairPeerInfoHolder(s_context,
                                                                                        brokerName,
                                                                                        primarybce);
        
        // Replace any previous peer info for this broker
        Hashtable peerInfoTable = BrokerComponent.getBrokerComponent().getPeerInfoTable();
        // The old entry is removed first so that a null holder leaves no stale peer info; the
        // table is created only when there is a holder to store.
        if (peerInfoTable != null) {
          peerInfoTable.remove(brokerName);
        }
        if (holder != null) {
          if (peerInfoTable == null) {
            peerInfoTable = new Hashtable();
            BrokerComponent.getBrokerComponent().setPeerInfoTable(peerInfoTable);
          }
          peerInfoTable.put(brokerName, holder);
        }
        
        // Database and I/O failures are swallowed, so the delegator below is bound even if
        // registration failed.
        try {
          configBean.newBroker(brokerName, holder);
          configBean.addBroker(clusterName, brokerName);
        } catch (EDatabaseException e) {
          // ignore.
        } catch (IOException e) {
          // ignore.
        }
        
        m_bindHelper.bindBrokerAcceptorChangeDelegator(brokerName, primarybce);
                
      } catch (NotModifiedAttException nmae) {
        if (TRACE) {
          System.out.println("ClusterPeerUpdateChangeHandler.addNewClusterMembers: exception msg = " + nmae.getMessage()
                             + ", broker " + brokerName + " not added to cluster " + clusterName);
        }
      }
    }
    
    return;
    
  } // end handleNewClusterMembers
  
  
  
  private boolean handleRemovedClusterMembers(String[] removedClusterMembers,
                                              String clusterName)
  {
    boolean isThisBrokerRemovedFromCluster = false;
    
    for (int i = 0; i < removedClusterMembers.length; i++) {
      
      String attributeName = removedClusterMembers[i];
      
      // Removing the mapping returns the broker name; attributes never recorded by
      // handleNewClusterMembers yield null and are skipped.
      String brokerName = (String) m_brokerNames.remove(attributeName);
      if (brokerName == null) {
        // unknown member attribute, nothing to remove
        continue;
      }
      
      try {
        // An IOException is ignored so that unbinding still happens.
        Interbroker.getInterbroker().getConfigConnectionMgr().getConfigBean().removeBroker(clusterName, brokerName);
      } catch (IOException e) {
        // ignore
      }

      // Removal of the local broker unbinds every non-local delegator; any other broker has only
      // its own delegator unbound, and the loop keeps going in both cases.
      if (brokerName.equals(m_brokerName)) {
        isThisBrokerRemovedFromCluster = true;
        m_bindHelper.unbindNonLocalBrokerAcceptorChangeDelegators();
      } else {
        m_bindHelper.unbindBrokerAcceptorChangeDelegator(brokerName);
      }
    }
    
    return isThisBrokerRemovedFromCluster;
    
  } // end handleRemovedClusterMembers
  
  
} // end ClusterPeerUpdateChangeHandler
