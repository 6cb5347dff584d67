package progress.message.broker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import progress.message.zclient.FastVector;
import progress.message.zclient.IQop;
import progress.message.zclient.ISubject;
import progress.message.zclient.ISubjectMatchObject;
import progress.message.zclient.QOP;
import progress.message.zclient.SearchResults;

/**
 * Broker specific implementation of SearchResults.  This implementation
 * deals with a list of subscription lists (one for each subject search) (m_subscriptionVectors).
 * If a multi-subject is searched against, then a HashMap (m_multiSubjectResults)
 * of search results is created (one for each subject specified by the multi-subject
 * searched for)
 *
 */

public class BrokerSearchResults extends SearchResults {
  //These fields are used as the results are computed.
  /** To accumulate subscriptions. */
  private FastVector m_subscriptionVectors;
  /** Stores all the results for a multi subject when traversing the trie */
  private HashMap m_multiSubjectResults;

  /** QOP cached for a query, only set if ENABLE_SECURITY is true */
  public IQop m_qop = null;

  /**
   * User cache for the tree
   * @supplierCardinality 1
   * @supplierRole UserTree
   */
  FastVector m_userAcls = null;

  /**
   * Group cache for the tree
   * @supplierCardinality 1
   * @supplierRole GroupTree
   */
  FastVector m_groupAcls = null;
  
  /**
   * @supplierCardinality 1
   * @supplierRole SearchSubject
   */
  private ISubject m_searchSubject = null;

  private static final boolean DEBUG = false;
  
  /** How many total subscriptions added to this structure */
  int m_subCount = 0;
  /** Tells whether the search is for a QOP and not a subscription */
  private boolean m_qopQuery = false;
  /** Table maintaining the subjects QOPs */
  public HashMap m_subjectQOPTable = null;
  
  /** SubscriptionsResult created as the trie is traversed. */
  private SubscriptionsResult m_subscriptionResult;
  
  /** Version of the trie when results were compacted */
  private long m_compactionVersion = -1;

  /**
   * Parent result for this search
   */
  private BrokerSearchResults m_parent = null;
  
  /**
  * This node's RoutingConnectionInfo
  */
  private RoutingConnectionInfo m_routingNode = null; 

  /**
   * Constructs this object with empty search information.
   */
  public BrokerSearchResults() {
    // With security off, m_qop stays null and the ACL caches stay null. With it on, they start as
    // empty caches.
    super();
    if (Config.ENABLE_SECURITY) {
      resetUnnecessaryStructures();
    }
    // Always non-null after construction. checkSubscriptionResult fails if it is not.
    m_subscriptionResult = new SubscriptionsResult();
  }

  @Override
  public void setSubject (ISubject subject){
      m_searchSubject = subject;
  }
  /**
   * Create an empty Object of type SearchResults
   */
  @Override
  public SearchResults newResults() {
    // Only the QOP-query mode and the search subject carry over, not any gathered subscriptions.
    BrokerSearchResults bsr = new BrokerSearchResults();
    if (m_qopQuery) {
      bsr.setQOPQuery();
    }
    bsr.m_searchSubject = m_searchSubject;
    return bsr;
  }
  
  /**
   * Add all local results to this set.
   *
   * @param s the subject used to perform that search
   * @param subscriptionVector a Vector of subscription objects added to this
   * result set by the search object, without duplicates.
   */
  @Override
  public void addLocalObjects(ISubject s, Vector subscriptionVector) {
    // Created lazily, so it stays null when nothing local was found. m_subCount only sizes the
    // buffer later; traversalComplete recounts.
    if (m_subscriptionVectors == null) {
      m_subscriptionVectors = new FastVector();
    }
    m_subscriptionVectors.addElement(subscriptionVector);
    m_subCount += subscriptionVector.size();
  }

  /**
   * Copy the fields of this object into SearchResults
   *
   * @param subject the subject used to perform that search
   * @param dest the SearchResults object to set up
   * @param fromCache is the copy being made from cached information
   */
  @Override
  public void copyInto(ISubject subject, SearchResults dest, boolean fromCache) {

    // dest must be a BrokerSearchResults with a search subject set, or this throws.
    BrokerSearchResults d = (BrokerSearchResults) dest;

    // A single-subject result copied into a multi-subject one is cached under its own subject. A
    // later result for the same subject replaces the earlier one.
    if (d.m_searchSubject.isMultiSubject() && !this.m_searchSubject.isMultiSubject()) {
      if (d.m_multiSubjectResults == null) {
        d.m_multiSubjectResults = new HashMap(d.m_searchSubject.getMultiSubjectCount());
      }

      // Cache results, that we use later on to generate complete results for the multisubject
      d.m_multiSubjectResults.put(this.m_searchSubject, this);
    } else {
      // These assignments share references, not contents, so this and d afterwards see the same
      // vectors, tables and match list.
      if (Config.ENABLE_SECURITY) {      
        d.m_groupAcls = m_groupAcls;
        d.m_qop = m_qop;
        d.m_subjectQOPTable = m_subjectQOPTable;
        d.m_userAcls = m_userAcls;
      }
      d.m_searchSubject = m_searchSubject;
      d.m_subCount = m_subCount;
      d.m_subscriptionVectors = m_subscriptionVectors;
      d.m_multiSubjectResults = m_multiSubjectResults;
      d.m_compactionVersion = m_compactionVersion;
      d.m_routingNode = m_routingNode;
      d.m_subscriptionResult.m_subjectMatches = m_subscriptionResult.m_subjectMatches;
    }
  }
  
  /**
   * Sets the QOP for the searched subject.  Subclasses can override this
   * method if they are to deal with their own QOP structures.
   */
  @Override
  public void setQOP (ISubject subject, QOP q) {
    // The strongest protection wins, but a subject with a temporary part always takes q, even a
    // weaker one. q must be non-null whenever m_qop is already set.
    if ((m_qop == null) ||
        (m_qop.getProtection() < q.getProtection()) || 
        (subject.hasTemporary())) {
      m_qop = q;
    }
  }

  /**
   * Sets the search to be one for a QOP.  Generally, this means a HashMap
   * will be kept (in addition to qop) to keep track of the QOPs for subjects
   * as they come in.  This information is used later.
   */
  public void setQOPQuery () {
    m_qopQuery = true;
    // Each call starts a new table and drops any QOPs recorded before.
    m_subjectQOPTable = new HashMap();
  }

  /**
   * Creates the SubjectSubscriptionMatches object which encapsulates the local
   * subject and its matching subscriptions.
   */
  public final SubjectSubscriptionMatches createSubjectSubscriptionMatches(ISubject subject, FastVector matches) {
    return new SubjectSubscriptionMatches(subject, matches);
  }   

  /**
   * Carries the data associated with subscriptions matches on a subject. 
   */
  public final class SubjectSubscriptionMatches {
    private FastVector m_matches;
    private ISubject m_subject;
    
    public SubjectSubscriptionMatches(ISubject subject, FastVector matches) {
      m_matches = matches;
      m_subject = subject;
    }
    
    public final ISubject getSubject() {
      return m_subject;
    }
    
    public final FastVector getMatches() {
      return m_matches;
    }
  }
  
  /**
   * Contains all the information about the subscription results for this 
   * search.  
   */
  public final class SubscriptionsResult {
    /** An ArrayList of SubjectSubscriptionMatches objects. */
    public ArrayList m_subjectMatches;
    
    /** Batching flags calculated after getting all the subscriptions */
    private boolean m_calculatedBatch = false;
    private boolean m_isBatchable = true;
    private boolean m_isBatchAtomic = true;
    private boolean m_isNPReplAtomic = true;
    
    /**
     * Calculates the batching flags once from all matching subscriptions.
     */
    private void calculateBatchFlags () {
      // Computed once and then cached. reset() clears m_calculatedBatch so the next query
      // recomputes. m_subjectMatches must be non-null by then.
      if (!m_calculatedBatch) {
        m_isBatchable = true;
        //this must set to true initially because its used to 
        //derive non-persistent flag
        m_isBatchAtomic = true;
        m_isNPReplAtomic = true;
        m_calculatedBatch = true;
        FastVector subs;        
        for (int m = 0; m < m_subjectMatches.size(); m++) {
          subs = ((SubjectSubscriptionMatches) m_subjectMatches.get(m)).m_matches;
          for (int s = 0; s < subs.m_count; s++) {
            // The first non-batchable match makes all three flags false and ends the scan. Later
            // matches are not consulted.
            if (m_isBatchable) {
              m_isBatchable = ((ISubjectMatchObject) subs.m_data[s]).isBatchable();
            }
            
            if (!m_isBatchable) {
              m_isBatchAtomic = false;
              m_isNPReplAtomic = false;
              return;
            }

            // Once an atomic flag turns false it stays false; each flag takes a different
            // isBatchAtomic argument.
            if (m_isBatchAtomic) {
              m_isBatchAtomic = ((ISubjectMatchObject) subs.m_data[s]).isBatchAtomic(true);
            }
            
            if (m_isNPReplAtomic) {
              m_isNPReplAtomic = ((ISubjectMatchObject) subs.m_data[s]).isBatchAtomic(false);              
            }
          }
        }
      }
    }
    
    final boolean isBatchable () {
      calculateBatchFlags();
      return m_isBatchable;
    }
    
    /**
     * Determines if this publication batch is atomic depending upon
     * persistence
     */
    final boolean isBatchAtomic (boolean isNPReplAtomic) {
      calculateBatchFlags();
      // true selects the flag computed with isBatchAtomic(false); false selects the one computed
      // with isBatchAtomic(true).
      if (isNPReplAtomic) {
        return m_isNPReplAtomic;
      } else {
        return m_isBatchAtomic;
      }
    }
  }
  
  /**
   * Tells this class the trie traversal is now complete, so the
   * SubscriptionResult structure can be filled in.
   */
  @Override
  public final void traversalComplete(long version) {
    //If traversalComplete is called on results that were constructed
    //for a parent node and their search subject was updated and trie
    //traversal happened at remote node but not here then we don't need
    //to do anything because all we care about is the subscriptions
    if (version <= m_compactionVersion && m_subscriptionResult != null){
      return;
    }
    // Recording the version makes a later call with the same or an older version return at once.
    m_compactionVersion = version;
    m_parent = null; //these results have been compacted so compacted results don't keep reference to parent
    if (m_searchSubject.isMultiSubject()) {
      // reset subscription count, because it is set during calculation
      m_subCount = 0;
      // Create result structures for all the matches.
      // NOTE: this code is called after many results may have 
      // been gathered for the same search subject.

      // look for all the entries for this multi-subject using results of previous searches
      checkSubscriptionResult();
      // The capacity is only a hint; one entry is added per match, not per subject.
      m_subscriptionResult.m_subjectMatches = new ArrayList(this.m_searchSubject.getMultiSubjectCount());
      
      // HashMap order is unspecified, so matches from different subjects come out in no fixed
      // order.
      Iterator i = m_multiSubjectResults.keySet().iterator();
      while (i.hasNext()) {
        ISubject s = (ISubject) i.next();
        BrokerSearchResults toCopy = (BrokerSearchResults) m_multiSubjectResults.get(s);
        // The cached result is copied into a fresh single-subject result. If it was already
        // compacted at this version, the copied version makes the nested call return at once and
        // reuses the copied match list.
        BrokerSearchResults aResult = (BrokerSearchResults) toCopy.newResults();
        toCopy.copyInto(toCopy.m_searchSubject, aResult, false);
        
        // Force traversalComplete on this object so the aResult's subscriptionResults are set
        aResult.traversalComplete(version);
        // Subjects with no matches add nothing to the list but still add to the count and QOP.
        if (aResult.m_subscriptionResult.m_subjectMatches != null && aResult.m_subscriptionResult.m_subjectMatches.size() > 0) {
          m_subscriptionResult.m_subjectMatches.addAll(aResult.m_subscriptionResult.m_subjectMatches);
        }
        
        // Set subscription totals and QOPs
        m_subCount = m_subCount + aResult.m_subCount;
        
        // Set QOP caches
        if (Config.ENABLE_SECURITY) {
          // Across subjects the strongest non-null QOP is kept. A null QOP is taken only while
          // none is set.
          if (m_qop == null) {   
              m_qop = aResult.m_qop;
          } else if (aResult.m_qop != null && aResult.m_qop.getProtection() > m_qop.getProtection()) {
              m_qop = aResult.m_qop;
          }
          
          if (m_subjectQOPTable == null) {
            m_subjectQOPTable = new HashMap(this.m_searchSubject.getMultiSubjectCount());
          }
          // Records each subject's own QOP, which may be null.
          m_subjectQOPTable.put(s, aResult.m_qop);
        }
      }
    } else {
      // Sized from the count gathered by addLocalObjects, read before m_subCount is reset below.
      FastVector target = new FastVector(m_subCount);
      checkSubscriptionResult();
      m_subscriptionResult.m_subjectMatches = new ArrayList(1);
      m_subscriptionResult.m_subjectMatches.add(new SubjectSubscriptionMatches(this.m_searchSubject, target));
      
      //reset subCount because they are counted in this method.
      m_subCount = 0;
      
      // With no local subscriptions the result is one entry with an empty match list and a count
      // of 0.
      if (m_subscriptionVectors == null) {
        return;
      }
      
      for (int i=0; i<m_subscriptionVectors.m_count; i++) {
        Vector subscriptionVector = (Vector) (m_subscriptionVectors.m_data[i]);
        // Holding the Vector's own lock keeps size() and elementAt() consistent for the whole copy
        // against threads that synchronize on the same vector.
        synchronized (subscriptionVector) {
          for (int j = 0; j < subscriptionVector.size(); j++) {
            ISubjectMatchObject match = 
              (ISubjectMatchObject) subscriptionVector.elementAt(j);
  
            target.addElement(match);
            m_subCount++;
          }
        }
      }
    }
    
    
  }
  
  private void checkSubscriptionResult(){
    // Raised with a message naming this class instead of failing later on an anonymous null
    // dereference.
    if(m_subscriptionResult == null){
      throw new NullPointerException("SubscriptionsResult m_subscriptionResult is null at "+ getClass().getName() + 
                                    ".traversalComplete(long version)");
    }
  }
  
  /**
   * Return the object that contains the subscription info.
   */
  public SubscriptionsResult getSubscriptions () {
    return m_subscriptionResult;
  }

  /**
   * Resets the search results so they can be used for future searches.
   */
  public final void reset () {
    // Forces the batch flags to be recomputed. The compaction version of -1 lets the next
    // traversalComplete run in full.
    this.m_subscriptionResult.m_calculatedBatch = false;
    m_subscriptionVectors = null;
    m_multiSubjectResults = null;
    m_compactionVersion = -1;
    // QOP state and ACL caches are cleared only with security on, matching the constructor.
    if (Config.ENABLE_SECURITY) {
      m_qopQuery = false;
      m_subjectQOPTable = null;
      resetUnnecessaryStructures();
    }
  }
  
  //Some of the cached data structures are not needed when Config.ENABLE_SECURITY is false.
  private void resetUnnecessaryStructures() {
      m_qop = null;
      m_userAcls = new FastVector();
      m_groupAcls = new FastVector();
  }
  
  /**
   * To String method for debugging, lists the SubjectSubscriptionMatches 
   * objects and their matches.
   * 
   * @return the search results as a String.
   */
  @Override
  public String toString () {
    String ret = "";
    // Before traversalComplete the match list is null and this reports no subscriptions.
    if ((m_subscriptionResult != null) && (m_subscriptionResult.m_subjectMatches != null)) {
      Iterator i = m_subscriptionResult.m_subjectMatches.iterator();
      ret += "Search Result Subjecriptions: \n";
      while (i.hasNext()) {
        SubjectSubscriptionMatches s = (SubjectSubscriptionMatches) i.next();
        ret += "Subject: " + s.getSubject() + " matches: \n";
        FastVector matches  = s.getMatches();
        for (int m=0; m<matches.m_count; m++) {
          ret += m + ": " + matches.m_data[m] + "\n"; 
        }
      }
    }
    else {
      ret += "Search Result Subjecriptions: No Subscriptions.\n";
    }
    return ret;
  }

  @Override
  public void setSearchParent(SearchResults sr) {
    // sr must be a BrokerSearchResults. traversalComplete clears the link again.
    m_parent = (BrokerSearchResults) sr;
  }
  
  @Override
  public SearchResults getSearchParent() {
    return m_parent;
  }
  
  @Override
  public void addRoutingNode(Object rn){
    RoutingConnectionInfo routingNode = (RoutingConnectionInfo) rn;
    m_routingNode = routingNode;
  }
  
  public RoutingConnectionInfo getRoutingNode(){
    return m_routingNode;
  }
}
