/*
 * Keeps an in-memory copy of the principals, the per-subject ACL entries, the per-node
 * routing-user ACL entries and the per-subject QOP settings, and answers authorization queries
 * from them. Changes go through two steps: a prepare method reads the current tables and builds an
 * event stamped with the cache's start time and the next version number (m_vtime + 1), and
 * processEvent checks those stamps before handing the event to its callProcessMethod; the process
 * methods are the ones that change the tables. The constructor fills any missing table with an
 * empty one and seeds built-in ACLs for three well-known groups and for each user's internal
 * subjects. External (non-internal) users can be refreshed through the authentication provider
 * held by the agent registrar, either directly or through the delegate view.
 */
package progress.message.security;

import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.security.pass.broker.ConnectionException;
import com.bradetec.security.pass.broker.IAuthentication;
import com.bradetec.security.pass.client.IPasswordUser;

import java.security.Principal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.RoutingUserAclEntry;
import progress.message.broker.SubjectAclEntry;
import progress.message.client.ESecuritySemanticsViolation;
import progress.message.client.EUnknownPrincipal;
import progress.message.db.EDatabaseException;
import progress.message.resources.prMessageFormat;
import progress.message.util.EAssertFailure;
import progress.message.zclient.ISecurityCache;
import progress.message.zclient.ProgressGroup;
import progress.message.zclient.ProgressPasswordUser;
import progress.message.zclient.ProgressPrincipal;
import progress.message.zclient.QOP;
import progress.message.broker.Config;

/**
 * A copy of the parts of the security storage needed for performing
 * authentication and authorization checks.
 */
public final class SecurityCache implements ISecurityCache {
    /**
     * Principals keyed by name, holding users and groups in one table; a table passed to the
     * constructor is stored as given, so the caller and this cache share it.
     */
    private Hashtable<String, ProgressPrincipal> m_principals;
    /**
     * Subject name to its ACL entries; setPermission looks entries up with indexOf, so each
     * principal is kept to one merged entry there, and processDelAclEntryEvent drops a subject key
     * once its vector becomes empty.
     */
    private Hashtable<String, Vector<SubjectAclEntry>>  m_subjectACLEntries;
    /**
     * Routing node name to the routing-user entries for that node; keys are removed by
     * processDelRoutingUserAclEntryEvent and removeRoutingUserACLs(String).
     */
    private Hashtable<String, Vector<RoutingUserAclEntry>>  m_routingUserACLEntries;
    /**
     * QOP per subject; a QOP set or removed for "#" is mirrored under the root-subject key by the
     * QOP process methods.
     */
    private Hashtable<String, QOP> m_qops;

    /**
     * Passed into every prepared event and asked about user-name conflicts, so setParent must run
     * before prepareSetUserEvent handles a new user name.
     */
    private transient SecurityBean m_parent;

    private long m_startTime;
    /**
     * Last applied event version; it starts at 0 and only processEvent advances it, so each
     * prepare method stamps its event with m_vtime + 1.
     */
    private int m_vtime;

    private ISecurityCache m_delegate = null;

    /**
     * Builds, on the first call, a view that exposes only the two external-user methods and
     * forwards them to this cache; later calls return the same object.
     */
    public ISecurityCache getSecurityCacheDelegate() {
      if (m_delegate == null) {
        m_delegate = new ISecurityCache () {
          public boolean updateExternalUsers(String[] uids) throws ConnectionException {
            return SecurityCache.this.updateExternalUsers(uids);
          }
          public String[] getExternalUsers() throws ConnectionException {
            return SecurityCache.this.getExternalUsers();
          }
        };
      }
      return m_delegate;
    }

    /**
     * Tables are set in a fixed order: the subject ACL table must exist before addInternalACLs
     * writes into it, and the principal table must hold the PUBLIC, Administrators and
     * $ISYS-BROKERS groups, because their entries are cast to groups and have subjects registered
     * on them.
     */
    public SecurityCache(Hashtable<String, ProgressPrincipal> principals, Hashtable<String, Vector<SubjectAclEntry>> subjectACLs, Hashtable<String, Vector<RoutingUserAclEntry>> routingUserACLs, Hashtable<String, QOP> qops) {
        if (principals != null) {
            m_principals = principals;
        } else {
            m_principals = new Hashtable<String, ProgressPrincipal>();
        }

        if (qops != null) {
            m_qops = qops;
        } else {
            m_qops = new Hashtable<String, QOP>();
        }

        if (subjectACLs != null) {
            m_subjectACLEntries = subjectACLs;
        } else {
            m_subjectACLEntries = new Hashtable<String, Vector<SubjectAclEntry>>();
        }

        addInternalACLs(m_principals);

        if (routingUserACLs != null) {
            m_routingUserACLEntries = routingUserACLs;
        } else {
            m_routingUserACLEntries = new Hashtable<String, Vector<RoutingUserAclEntry>>();
        }
    }

    /**
     * Grants one permission bit by merging. If the subject already has an entry equal to a fresh
     * entry for this principal, the bit is added to that entry. Otherwise a new entry is created,
     * the subject is recorded in the principal's own list of ACL subjects
     * (processDelPrincipalEvent later walks that list), and the entry is appended. For example,
     * three calls for Administrators on "#" leave one entry carrying publish, subscribe and
     * guaranteed.
     */
    private final void setPermission(String subject, ProgressPrincipal principal, byte perm)
    throws ESecuritySemanticsViolation {
        Vector<SubjectAclEntry> acls = m_subjectACLEntries.get(subject);
        SubjectAclEntry newEntry = new SubjectAclEntry(principal);
        SubjectAclEntry oldEntry = null;

        // The first grant on a subject creates its vector and registers it in the table before the
        // entry is appended.
        if (acls == null) {
            acls = new java.util.Vector<SubjectAclEntry>();
            m_subjectACLEntries.put(subject, acls);
        } else {
            if (acls.indexOf(newEntry) != -1)
                oldEntry = acls.elementAt(acls.indexOf(newEntry));
        }
        if (oldEntry == null) {
            newEntry.addPermission(perm);
            ((ProgressPrincipal) newEntry.getPrincipal()).addAclSubject(subject);
            acls.addElement(newEntry);
        } else {
            oldEntry.addPermission(perm);
        }
    }

    /**
     * Seeds the built-in permissions that every cache starts with, then the two per-user internal
     * subjects for each user found in the given table.
     */
    private final void addInternalACLs(Hashtable<String, ProgressPrincipal> principals) {
        String subject = null;
        Vector<SubjectAclEntry> acls = null;
        SubjectAclEntry sae = null;
        ProgressGroup pub = (ProgressGroup) principals.get("PUBLIC");
        ProgressGroup admins = (ProgressGroup) principals.get("Administrators");
        ProgressGroup brokers = (ProgressGroup) principals.get("$ISYS-BROKERS");

        try {
            // PUBLIC gets only a single permission on the reply subject
            subject = "$ISYS.USERS.reply";
            setPermission(subject, pub, SubjectAclEntry.PosPublishPermission);

            // "#" gives Administrators and $ISYS-BROKERS all three permissions; because
            // setPermission merges, each group ends with a single entry there.
            subject = "#";
            setPermission(subject, admins, SubjectAclEntry.PosPublishPermission);
            setPermission(subject, admins, SubjectAclEntry.PosSubscribePermission);
            setPermission(subject, admins, SubjectAclEntry.PosGuaranteedPermission);
            setPermission(subject, brokers, SubjectAclEntry.PosPublishPermission);
            setPermission(subject, brokers, SubjectAclEntry.PosSubscribePermission);
            setPermission(subject, brokers, SubjectAclEntry.PosGuaranteedPermission);

            // PUBLIC gets all three permissions on the $SYS, $ISYS and $QSYS subjects.
            subject = "$SYS";
            setPermission(subject, pub, SubjectAclEntry.PosPublishPermission);
            setPermission(subject, pub, SubjectAclEntry.PosSubscribePermission);
            setPermission(subject, pub, SubjectAclEntry.PosGuaranteedPermission);

            subject = "$ISYS";
            setPermission(subject, pub, SubjectAclEntry.PosPublishPermission);
            setPermission(subject, pub, SubjectAclEntry.PosSubscribePermission);
            setPermission(subject, pub, SubjectAclEntry.PosGuaranteedPermission);

            subject = "$QSYS";
            setPermission(subject, pub, SubjectAclEntry.PosPublishPermission);
            setPermission(subject, pub, SubjectAclEntry.PosSubscribePermission);
            setPermission(subject, pub, SubjectAclEntry.PosGuaranteedPermission);

            // The root-subject key is given the same grants as "#", matching how QOP changes on
            // "#" are mirrored to that key.
            subject = "$SonicMQ-Root-Subject";
            setPermission(subject, admins, SubjectAclEntry.PosPublishPermission);
            setPermission(subject, admins, SubjectAclEntry.PosSubscribePermission);
            setPermission(subject, admins, SubjectAclEntry.PosGuaranteedPermission);
            setPermission(subject, brokers, SubjectAclEntry.PosPublishPermission);
            setPermission(subject, brokers, SubjectAclEntry.PosSubscribePermission);
            setPermission(subject, brokers, SubjectAclEntry.PosGuaranteedPermission);

        } catch (ESecuritySemanticsViolation e) {
            // A semantics violation while seeding is turned into an assertion failure; the message
            // always names the PUBLIC group, whichever call raised it.
            String mf287 = printErrorAndRetrieveAccessorStr105(e);
            Object[] ob287 = { pub.getName(), e };
            throw new EAssertFailure(MessageFormat.format(mf287, ob287), e);
        }

        // Groups are skipped. User "bob" gets publish on "$ISYS.admin.bob" and subscribe on
        // "$ISYS.USERS.*.bob", the same two subjects prepareSetUserEvent grants to a newly added
        // user.
        Enumeration<ProgressPrincipal> allUsers = principals.elements();

        // add permissions on the per-user internal subjects
        // for all users
        while (allUsers.hasMoreElements()) {
            ProgressPrincipal user = allUsers.nextElement();
            if (user instanceof ProgressGroup)
                continue;

            try {
                subject = "$ISYS.admin." + user.getName();
                acls = m_subjectACLEntries.get(subject);
                // Unlike setPermission, this path appends a fresh entry without looking for an
                // existing entry of the same user on the subject.
                acls = initAcls(acls, subject);
                sae = new SubjectAclEntry(user);
                sae.addPermission(SubjectAclEntry.PosPublishPermission);
                ((ProgressPrincipal) sae.getPrincipal()).addAclSubject(subject);
                acls.addElement(sae);

                subject = "$ISYS.USERS.*." + user.getName();
                acls = m_subjectACLEntries.get(subject);
                acls = initAcls(acls, subject);
                sae = new SubjectAclEntry(user);
                sae.addPermission(SubjectAclEntry.PosSubscribePermission);
                ((ProgressPrincipal) sae.getPrincipal()).addAclSubject(subject);
                acls.addElement(sae);
            } catch (ESecuritySemanticsViolation e) {
                String mf287 = printErrorAndRetrieveAccessorStr105(e);
                Object[] ob287 = { user.getName(), e };
                throw new EAssertFailure(MessageFormat.format(mf287, ob287), e);
            }
        }
    }

    /**
     * Must be called before events are prepared, because every event carries this parent and
     * prepareSetUserEvent asks it about conflicts.
     */
    public final void setParent(SecurityBean parent) {
        m_parent = parent;
    }

    public final void setStartTime(long startTime) {
        m_startTime = startTime;
    }

    /**
     * Stores or replaces the principal under its name, even when a group held that name. No
     * internal ACLs are seeded here, unlike the NewUserEvent path.
     */
    public final void addUser(ProgressPasswordUser user) {
        m_principals.put(user.getName(), user);
    }

    public final void addGroup(ProgressGroup group) {
        m_principals.put(group.getName(), group);
    }

    /**
     * Creates the subject ACL table only when none exists, sized at twice the principal count; for
     * example, 10 principals give an initial capacity of 20.
     */
    public final void setACLHashtable() {
        // only when not otherwise set
        if (m_subjectACLEntries == null) {

            // initial size is double the number of Users/Groups

            if (m_principals != null) {
                m_subjectACLEntries =
                    new Hashtable<String, Vector<SubjectAclEntry>>(2 * m_principals.size());
            } else {
                m_subjectACLEntries =
                    new Hashtable<String, Vector<SubjectAclEntry>>();

            }
        }
    }

    /**
     * Returns every subject that has ACL entries, then each subject that has only a QOP, so a
     * subject present in both tables is listed once; order within each group follows the Hashtable
     * and is unspecified.
     */
    final Vector<String> getSecureSubjects() {
        Vector<String> ret = new Vector<String>(m_subjectACLEntries.size() +
                                                    m_qops.size(), 1);
        Enumeration<String> enu = m_subjectACLEntries.keys();
        while (enu.hasMoreElements())
            ret.addElement(enu.nextElement());

        enu = m_qops.keys();
        while (enu.hasMoreElements()) {
            String sub = enu.nextElement();
            if (!m_subjectACLEntries.containsKey(sub))
                ret.addElement(sub);
        }

        return ret;
    }

    final QOP getQOP(String subject) {
        return m_qops.get(subject);
    }

    /**
     * Returns the cache's own vector when the subject has entries, so changes to it change the
     * cache. An unknown subject gets a new empty vector that is not stored.
     */
    final Vector<SubjectAclEntry> getAclEntries(String subject) {
        Vector<SubjectAclEntry> ret = m_subjectACLEntries.get(subject);
        return (ret == null ? new Vector<SubjectAclEntry>() : ret);
    }

    /**
     * Returns a shallow clone of the node's vector, or null for an unknown node; the entries
     * inside the clone are shared with the cache.
     */
    final Vector<RoutingUserAclEntry> getRoutingUserACLs(String node)  {
        Vector<RoutingUserAclEntry> retv = null;
        if (m_routingUserACLEntries != null) {
            Vector<RoutingUserAclEntry> v = m_routingUserACLEntries.get(node);
            if (v != null) {
                retv = (Vector<RoutingUserAclEntry>) v.clone();
            }
        }
        return retv;
    }

    /**
     * Checks whether a given principal has a routing user ACL entry
     * for the given node that grants permission.
     *
     * @param node the routing node name
     * @param principal the Principal for which the check is to be performed
     *
     * @return boolean indicating whether the user is authorized
     */
    public final boolean isRoutingUserAuthorized(String node, Principal principal) {

        // Names are compared exactly, with case. The first entry whose principal name matches
        // decides the result, and an unknown node or an absent name gives false.
        Vector<RoutingUserAclEntry> acls = (Vector<RoutingUserAclEntry>) m_routingUserACLEntries.get(node);
        if (acls == null) {
            return false;
        }

        Enumeration<RoutingUserAclEntry> entries = acls.elements();
        boolean authenticate = false;

        while (entries.hasMoreElements()) {
            RoutingUserAclEntry ruae = entries.nextElement();
            if (ruae.getPrincipal().getName().equals(principal.getName())) {
                authenticate = ruae.checkPermission();
                break;
            }
        }

        return authenticate;
    }

    /**
     * Removes the first entry whose principal name matches exactly. An emptied vector stays in the
     * table, unlike processDelRoutingUserAclEntryEvent, which drops the node key.
     */
    public final void removeRoutingUserACL(String node, Principal principal)  {

        Vector<RoutingUserAclEntry> acls = m_routingUserACLEntries.get(node);
        if (acls == null) {
            return ;
        }

        Enumeration<RoutingUserAclEntry> entries = acls.elements();
        RoutingUserAclEntry ruae = null;
        boolean match = false;

        while (entries.hasMoreElements()) {
            ruae = entries.nextElement();
            if (ruae.getPrincipal().getName().equals(principal.getName())) {
                match = true;
                break;
            }
        }

        // The match flag is needed because ruae still holds the last element visited when no name
        // matched.
        if (ruae != null && match) {
            removeAcls(acls, ruae);
        }
    }

    /**
     * Applies the same first-match removal to every node; a null principal or an empty table
     * returns at once, and emptied vectors stay in the table.
     */
    public final void removeRoutingUserACLs(Principal principal) {
        if (principal == null || m_routingUserACLEntries.isEmpty()) {
            return ;
        }

        Enumeration<Vector<RoutingUserAclEntry>> nodes = m_routingUserACLEntries.elements();
        Vector<RoutingUserAclEntry> acls = null;

        while (nodes.hasMoreElements()) {
            acls = nodes.nextElement();
            if (acls == null) {
                continue;
            }

            Enumeration<RoutingUserAclEntry> entries = acls.elements();
            RoutingUserAclEntry ruae = null;
            boolean match = false;

            while (entries.hasMoreElements()) {
                ruae = entries.nextElement();
                if (ruae.getPrincipal().getName().equals(principal.getName())) {
                    match = true;
                    break;
                }
            }

            if (ruae != null && match) {
                removeAcls(acls, ruae);
            }
        }
    }

    /**
     * Vector.remove(Object) removes the first element that equals the given entry.
     */
    private static void removeAcls(Vector<RoutingUserAclEntry> acls, RoutingUserAclEntry ruae) {
        acls.remove(ruae);

    }

    /**
     * Drops the node key, then clears the detached vector, which also empties it for any holder
     * that reached it through getRoutingUserACLEntries; clones from getRoutingUserACLs keep their
     * elements.
     */
    public final void removeRoutingUserACLs(String node) {

        Vector<RoutingUserAclEntry> acls = m_routingUserACLEntries
                .get(node);
        if (acls == null) {
            return;
        }

        m_routingUserACLEntries.remove(node);
        acls.clear();

    }

    /**
     * Enumerates the live principal table, users and groups together.
     */
    public final Enumeration<ProgressPrincipal> getPrincipals() {
        return m_principals.elements();
    }

    public final ProgressPrincipal getPrincipal(String name) {
        return m_principals.get(name);
    }

    final long getStartTime() {
        return m_startTime;
    }

    // methods to deal with events that change the state of
    // the cache

    final SetQOPEvent prepareSetQOPEvent(String subject, QOP qop) {
            // Preparing changes nothing, so two events prepared in a row share one version. With
            // m_vtime 4, both get 5; once the first is processed m_vtime is 5, and processEvent
            // rejects the second because 5 is not greater than 5.
            return new SetQOPEvent(m_parent, m_startTime, m_vtime + 1,
                                   subject, qop);
    }
    /**
     * A QOP for "#" is also stored under the root-subject key, so either name finds it.
     */
    final void processSetQOPEvent(SetQOPEvent evt) {
        m_qops.put(evt.getSubject(), evt.getQOP());
        if (evt.getSubject().equals("#"))
            m_qops.put("$SonicMQ-Root-Subject", evt.getQOP());
    }

    /**
     * Returns null when the subject has no QOP; otherwise the event carries the QOP being removed.
     */
    final DelQOPEvent prepareDelQOPEvent(String subject) {
        QOP q = m_qops.get(subject);
        if (q == null)
            return null;

        return new DelQOPEvent(m_parent, m_startTime, m_vtime + 1,
                               subject, q);
    }
    /**
     * Removing the "#" QOP also removes the mirrored root-subject entry.
     */
    final void processDelQOPEvent(DelQOPEvent evt) {
        m_qops.remove(evt.getSubject());
        if (evt.getSubject().equals("#"))
            m_qops.remove("$SonicMQ-Root-Subject");
    }

    /**
     * Unlike the other prepare methods, this one changes state at once: an entry for the same
     * principal name, compared without case, is removed here, and processing the event later
     * appends the new entry, so the net effect is a replacement. A null principal name raises
     * EUnknownPrincipal.
     */
    final SecurityEvent prepareSetRoutingUserAclEntryEvent(String nodeName, RoutingUserAclEntry newEntry)
            throws EUnknownPrincipal{

        String principalName = newEntry.getPrincipal().getName();

        if (principalName == null) {
            throw new EUnknownPrincipal("Invalid principal");
        }

        Vector<RoutingUserAclEntry> acls = (Vector<RoutingUserAclEntry>) m_routingUserACLEntries.get(nodeName);

        if (acls != null) {
            // For existing entry in ACL list for the principal.
            int len = acls.size();
            RoutingUserAclEntry ruae = null;
            boolean match = false;
            int i = 0;

            // The break leaves i at the index of the match, which removeElementAt then uses.
            for (i=0; i<len; i++) {
                ruae = acls.elementAt(i);
                if (ruae.getPrincipal().getName().equalsIgnoreCase(principalName)) {
                    match = true;
                    break;
                }
            }

            if (match && ruae != null) {
                acls.removeElementAt(i);
                ruae = null;
            }
        }

        return new NewRoutingUserAclEntryEvent (
                m_parent, m_startTime, m_vtime+1, nodeName, newEntry);
    }

    /**
     * Creates the node's vector on demand and appends the entry without a duplicate check; only
     * the removal done in prepareSetRoutingUserAclEntryEvent keeps one entry per principal.
     */
    final void processNewRoutingUserAclEntryEvent(NewRoutingUserAclEntryEvent evt) {
        String nodeName = evt.getSubject();
        Vector<RoutingUserAclEntry> acls = (Vector<RoutingUserAclEntry>) m_routingUserACLEntries.get(nodeName);

        if (acls == null) {
            acls = new Vector<RoutingUserAclEntry>();
            m_routingUserACLEntries.put(nodeName, acls);
        }

        RoutingUserAclEntry ruae = evt.getAcl();
        acls.addElement(ruae);
    }


    /**
     * Resolves the entry's principal to a cache principal; an unknown name raises
     * EUnknownPrincipal. The entry is copied for that principal so stored entries refer to cache
     * objects. If the subject already holds an equal entry, an UpdateAclEntryEvent pairs the
     * stored entry with the new one; otherwise a NewAclEntryEvent adds it.
     */
    final SecurityEvent prepareSetAclEntryEvent(String subject, SubjectAclEntry entry)
    throws EUnknownPrincipal  {
        SubjectAclEntry newEntry = entry;
        ProgressPrincipal p = null;
        String principalName = newEntry.getPrincipal().getName();
        Principal principal = newEntry.getPrincipal();
        p = retrieveProgressPrincipal(principal, p, principalName);
        if (p == null) {
            throw new EUnknownPrincipal(principalName);
        }

        newEntry = newEntry.copyForPrincipal(p);

        Vector<SubjectAclEntry> acls = m_subjectACLEntries.get(subject);
        if (acls != null && acls.contains(newEntry) )
            return new UpdateAclEntryEvent(m_parent, m_startTime, m_vtime+1,
                                           subject, acls.elementAt(acls.indexOf(newEntry)),
                                           newEntry);

        return new NewAclEntryEvent(m_parent, m_startTime, m_vtime+1,
                                    subject, newEntry);
    }

    /**
     * Records the subject on the principal so that deleting the principal can later find and
     * remove this entry, then appends the entry.
     */
    final void processNewAclEntryEvent(NewAclEntryEvent evt)  {
        String subject = evt.getSubject();
        Vector<SubjectAclEntry> acls = m_subjectACLEntries.get(subject);

        acls = initAcls(acls, subject);

        SubjectAclEntry sae = evt.getAclEntry();
        ((ProgressPrincipal) sae.getPrincipal()).addAclSubject(subject);
        acls.addElement(sae);
    }


    /**
     * A missing vector is created and put into the table before it is returned, so appends to the
     * result are seen by later lookups.
     */
    private Vector<SubjectAclEntry> initAcls(
            Vector<SubjectAclEntry> existing,
            String subject) {
        Vector<SubjectAclEntry> acls = existing;

        if (acls == null) {
            acls = new Vector<SubjectAclEntry>();
            m_subjectACLEntries.put(subject, acls);
        }
        return acls;
    }

    /**
     * Merges into the stored entry: the positive bits are applied when any are set, and otherwise
     * the negative bits. An entry with pos 0 and a nonzero neg therefore applies only neg. Any
     * exception becomes an assertion failure naming the principal.
     */
    final void processUpdateAclEntryEvent(UpdateAclEntryEvent evt) {

        SubjectAclEntry newEntry = evt.getNewEntry();
        String principalName = newEntry.getPrincipal().getName();
        byte pos = newEntry.getPosPermissions();
        byte neg = newEntry.getNegPermissions();
        try {
            if (pos != 0)  {
                evt.getAclEntry().addPermission(pos, true);
            } else {
                 evt.getAclEntry().addPermission(neg, true);
            }

        } catch (Exception ex) {
            throw createAssertFailure(ex, principalName);
        }
    }


    /**
     * Prepares removal of a principal's whole entry on a subject; the event's delete entry is
     * null, which tells processDelAclEntryEvent to drop the entry outright. Returns null when the
     * principal cannot be resolved or holds no entry there.
     */
    final DelAclEntryEvent prepareDelAclEntryEvent(String subject,
                                                   Principal principal) {
        SubjectAclEntry sae = null;
        String principalName = principal.getName();
        ProgressPrincipal p = null;
        p = retrieveProgressPrincipal(principal, p, principalName);

        if (p != null) {
            Vector<SubjectAclEntry> acls = m_subjectACLEntries.get(subject);
            if (acls != null) {
                // This entry exists only to find the stored one through equality.
                SubjectAclEntry dummyAcl = new SubjectAclEntry(p);
                if (acls.contains(dummyAcl))
                {
                	sae = acls.elementAt(acls.indexOf(dummyAcl));
                }
            }
        }

        if (sae != null)
        {
        	return new DelAclEntryEvent(m_parent, m_startTime, m_vtime+1, subject, sae, null);
        }

        return null;
    }



    /**
     * Prepares removal of only the permission bits carried by the given entry. An unresolvable
     * principal raises EUnknownPrincipal, and a subject without an equal entry gives null.
     */
    final DelAclEntryEvent prepareDelAclEntryEvent(String subject, SubjectAclEntry entry)
            throws EUnknownPrincipal {
        SubjectAclEntry delEntry = entry;
        SubjectAclEntry sae = null;
        ProgressPrincipal p = null;
        String principalName = delEntry.getPrincipal().getName();
        Principal principal = delEntry.getPrincipal();
        p = retrieveProgressPrincipal(principal, p, principalName);

        if (p == null) {
            throw new EUnknownPrincipal(principalName);
        }

        delEntry = delEntry.copyForPrincipal(p);

        Vector<SubjectAclEntry> acls = (Vector<SubjectAclEntry>) m_subjectACLEntries.get(subject);
        if (acls != null && acls.contains(delEntry) ) {
            return new DelAclEntryEvent(
                    m_parent, m_startTime, m_vtime+1, subject, acls.elementAt(acls.indexOf(delEntry)), delEntry);
        }

        return null;
    }

    /**
     * A principal object that is already a cache principal is used as given, even if the table
     * holds a different object under that name; the table is searched by name only when it is not.
     * Every caller passes null as current.
     */
    private ProgressPrincipal retrieveProgressPrincipal(
            Principal principal, ProgressPrincipal current, String principalName) {
        ProgressPrincipal p = current;
        if (principal instanceof ProgressPrincipal) {
            p = (ProgressPrincipal) principal;
        }

        p = retrievePrincipalNameFromPrincipals(p, principalName);
        return p;
    }

    private ProgressPrincipal retrievePrincipalNameFromPrincipals(
            ProgressPrincipal current, String principalName) {
        ProgressPrincipal p = current;
        if (p == null) {
            p = (ProgressPrincipal) m_principals.get(principalName);
        }
        return p;
    }

    /**
     * Runs in two steps. When a delete entry is present, its positive bits are removed from the
     * stored entry, or its negative bits when no positive bit is set. Then, for a whole-entry
     * delete or when the stored entry reports itself empty, the entry leaves the subject's vector,
     * the subject key goes once the vector is empty, and the subject is unregistered from the
     * principal.
     */
    final void processDelAclEntryEvent(DelAclEntryEvent evt) {
        SubjectAclEntry delEntry = evt.getDelEntry();

        if (delEntry != null) {
			String principalName = delEntry.getPrincipal().getName();
			byte pos = delEntry.getPosPermissions();
            byte neg = delEntry.getNegPermissions();
			try {
                if (pos != 0) {
                    evt.getAclEntry().removePermission(pos);
                } else {
                    evt.getAclEntry().removePermission(neg);
                }
                    
			} catch (Exception ex) {
                throw createAssertFailure(ex, principalName);
			}
        }

        if (delEntry == null || evt.getAclEntry().isEmpty()) {
            String subject = evt.getSubject();
            ProgressPrincipal p = (ProgressPrincipal) evt.getAclEntry().getPrincipal();
            // The vector is expected to exist, because the event's entry was found in it when the
            // event was prepared.
            Vector<SubjectAclEntry> acls = m_subjectACLEntries.get(subject);

            acls.removeElement(evt.getAclEntry());
            if (acls.isEmpty()) {
                m_subjectACLEntries.remove(subject);
            }

            p.removeAclSubject(subject);
        }
    }

    /**
     * Prints the stack trace, then formats the message looked up under the given key with the
     * principal name and the exception, and returns the failure for the caller to throw.
     */
    private static EAssertFailure createAssertFailure(Exception ex, String principalName) {
        ex.printStackTrace();
        String msg = prAccessor.getString("STR141");
        Object[] ob = { principalName, ex };
        return new EAssertFailure (MessageFormat.format(msg, ob), ex);
    }

    /**
     * Returns null for an unknown node or when no entry's principal name matches exactly, with
     * case; processing the event matches without case.
     */
    final DelRoutingUserAclEntryEvent prepareDelRoutingUserAclEntryEvent(
            String nodeName, Principal principal) {

        String principalName = principal.getName();
        Vector<RoutingUserAclEntry> acls = m_routingUserACLEntries.get(nodeName);
        if (acls == null) {
            return null;
        }

        int len = acls.size();
        RoutingUserAclEntry ruae = null;
        boolean match = false;
        int i = 0;

        for (i=0; i<len; i++) {
            ruae = acls.elementAt(i);
            if (ruae.getPrincipal().getName().equals(principalName)) {
                match = true;
                break;
            }
        }

        if (match && ruae != null) {
            return new DelRoutingUserAclEntryEvent (
                m_parent, m_startTime, m_vtime+1, nodeName, ruae);
        }

        return null;
    }

    /**
     * A missing principal or node returns silently. The first entry whose name matches without
     * case is removed, and the node key is dropped once its vector is empty.
     */
    final void processDelRoutingUserAclEntryEvent(DelRoutingUserAclEntryEvent evt) {
        String nodeName = evt.getSubject();
        ProgressPrincipal p = (ProgressPrincipal) evt.getAcl().getPrincipal();

        if (p == null) {
            return;
        }

        Vector<RoutingUserAclEntry> acls = m_routingUserACLEntries.get(nodeName);
        if (acls == null) {
            return;
        }

        int len = acls.size();
        RoutingUserAclEntry ruae = null;
        boolean match = false;
        int i = 0;

        for (i=0; i<len; i++) {
            ruae = acls.elementAt(i);
            if (ruae.getPrincipal().getName().equalsIgnoreCase(p.getName())) {
                match = true;
                break;
            }
        }

        if (match && ruae != null) {
            acls.removeElementAt(i);
            if (acls.isEmpty()) {
                m_routingUserACLEntries.remove(nodeName);
            }

        } else {
            return;
        }

    }


    /**
     * There are three outcomes. A name held by a group raises EPrincipalExists. An unknown name is
     * checked for conflicts through the parent and yields a NewUserEvent with three sub-events:
     * joining PUBLIC and the two internal-subject grants that addInternalACLs seeds. A known user
     * yields an UpdateUserEvent that pairs the stored user with the new one.
     */
    final SecurityEvent prepareSetUserEvent (ProgressPasswordUser user)
            throws EPrincipalExists, EPrincipalConflict, EDatabaseException {
        ProgressPrincipal p = (ProgressPrincipal) m_principals.get(user.getName());
        if (p instanceof ProgressGroup)
            throw new EPrincipalExists(user.getName());
        else if (p == null) {
            String userName = user.getName();
            if (m_parent.isUserConflict(userName)) {
                throw new EPrincipalConflict(userName);
            }

            // Sub-events carry the same version as their parent event and are applied directly by
            // processNewUserEvent, so processEvent never checks their stamps.
            SecurityEvent[] subevts = new SecurityEvent[3];

            // add user to group "PUBLIC"
            subevts[0] =
                new AddGroupMemberEvent(m_parent, m_startTime, m_vtime+1,
                                        (ProgressGroup) getPrincipal("PUBLIC"),
                                        user);

            try {
                // grant user a permission on "$ISYS.admin.<user>"
                SubjectAclEntry sae = new SubjectAclEntry(user);
                sae.addPermission(SubjectAclEntry.PosPublishPermission);
                subevts[1] =
                    new NewAclEntryEvent(m_parent, m_startTime, m_vtime+1,
                                         "$ISYS.admin." + user.getName(),
                                         sae);

                // grant user a permission on "$ISYS.USERS.*.<user>"
                sae = new SubjectAclEntry(user);
                sae.addPermission(SubjectAclEntry.PosSubscribePermission);
                subevts[2] =
                    new NewAclEntryEvent(m_parent, m_startTime, m_vtime+1,
                                         "$ISYS.USERS.*." + user.getName(),
                                         sae);
            } catch (ESecuritySemanticsViolation e) {
                String mf287 = printErrorAndRetrieveAccessorStr105(e);
                Object[] ob287 = { userName, e };
                throw new EAssertFailure(MessageFormat.format(mf287, ob287), e);
            }

                return new NewUserEvent(m_parent, m_startTime, m_vtime+1, user, subevts);
        } else {
                // Any principal here that is not a group is cast to a password user.
                return new UpdateUserEvent(m_parent, m_startTime, m_vtime+1, (ProgressPasswordUser) p, user);
        }
    }

	/**
	 * Returns only the message template stored under its key; the exception argument is not used.
	 */
	private String printErrorAndRetrieveAccessorStr105(
			ESecuritySemanticsViolation e) {
		return prAccessor.getString("STR105");
	}

    /**
     * Adds the user to the table, then applies each sub-event in array order directly on this
     * cache.
     */
    final void processNewUserEvent(NewUserEvent evt) {
        ProgressPasswordUser u = evt.getUser();
        m_principals.put(u.getName(), u);
        SecurityEvent[] subevts = evt.getSubevents();
        for (int i = 0; i < subevts.length; i++)
            subevts[i].callProcessMethod(this);
   }

    /**
     * Updates the stored user object in place, so the references held by groups and ACL entries
     * stay valid; the new user's test pattern becomes the stored password hash.
     */
    final void processUpdateUserEvent(UpdateUserEvent evt) {
        evt.getUser().setPasswordHash(evt.getNewUser().getTestPattern());
        evt.getUser().setRoutingNodeName(evt.getNewUser().getRoutingNodeName());
    }

    /**
     * Any principal with the name, user or group, blocks creation of the group.
     */
    final NewGroupEvent prepareNewGroupEvent (String name)
    throws EPrincipalExists {
        if (m_principals.get(name) != null)
            throw new EPrincipalExists(name);

        return new NewGroupEvent(m_parent, m_startTime, m_vtime+1, new ProgressGroup(name));
    }

    final void processNewGroupEvent(NewGroupEvent evt) {
        ProgressGroup g = evt.getGroup();
        m_principals.put(g.getName(), g);
    }

    /**
     * Returns null for an unknown name. The principal's ACL subject list is cloned because
     * processing removes subjects from that list while walking it.
     */
    final DelPrincipalEvent prepareDelPrincipalEvent (String name) {
        ProgressPrincipal p = (ProgressPrincipal)  m_principals.get(name);
        if (p == null)
            return null;
        else
            return new DelPrincipalEvent(m_parent, m_startTime, m_vtime+1,
                                         p, (Vector<String>) p.getAclSubjects().clone());
    }

    /**
     * Order matters: whole-entry ACL deletes come first, then group links, and only then the table
     * removal, because prepareRemoveGroupMemberEvent still looks the user up by name.
     */
    final void processDelPrincipalEvent(DelPrincipalEvent evt) {
        ProgressPrincipal p = evt.getPrincipal();
        Vector aclsubs = evt.getDeletedAclSubjects();
        int numsubs = aclsubs.size();
        for (int i = 0; i < numsubs; i++) {
            DelAclEntryEvent daee =
                prepareDelAclEntryEvent((String) aclsubs.elementAt(i), p);
            if (daee != null)
                daee.callProcessMethod(this);
        }

        if (p instanceof ProgressPasswordUser) {
            ProgressPasswordUser u = (ProgressPasswordUser) p;
            // The clone is walked from the end, since each removal shrinks the user's own group
            // list. A group that cannot be resolved is logged as a warning and the loop goes on.
            Vector groups = (Vector) u.getGroups().clone();

            // remove the user from each of its groups
            for (int i = groups.size() - 1; i >= 0; i--) {
                RemoveGroupMemberEvent rgme;
                try {
                    rgme = prepareRemoveGroupMemberEvent
                        ((((ProgressGroup) groups.elementAt(i))).getName(),
                         u.getName());
                    rgme.callProcessMethod(this);
                } catch (EUnknownPrincipal e) {
                    BrokerComponent.getComponentContext().logMessage(prAccessor.getString("STR106") + u.getName() + prAccessor.getString("STR107") +
                                                            ((ProgressGroup) groups.elementAt(i)).getName() + ": " + e.getMessage(), e, Config.WARNING);
                }
            }
        } else if (p instanceof ProgressGroup) {
            // For a group, each member's group list loses the group; the group's own member list
            // is left as is.
            ProgressGroup g = (ProgressGroup) p;
            Enumeration users = g.members();
            while (users.hasMoreElements()) {
                ProgressPasswordUser m =
                    (ProgressPasswordUser) users.nextElement();
                m.getGroups().removeElement(g);
            }
        }
        m_principals.remove(p.getName());
    }

    /**
     * The group must exist as a group, otherwise EUnknownPrincipal. A user name with dots is
     * retried with '$', so "a.b" becomes "a$b". If still unresolved, or if the name belongs to a
     * group, a placeholder external user with an empty password is built. It is not added to the
     * principal table, and a trace line is logged when the external-authentication trace bit is
     * set.
     */
    final AddGroupMemberEvent prepareAddGroupMemberEvent (String groupname,
                                                          String username)
    throws EUnknownPrincipal {
        ProgressGroup g = null;
        ProgressPasswordUser u = null;

        g = lookUpGroup(g, groupname);
        if (g == null) {
            String mf403 = prAccessor.getString("STR108");
            Object[] ob403 = { groupname };
            throw new EUnknownPrincipal(MessageFormat.format(mf403, ob403));
        }


        try {
            u = (ProgressPasswordUser) m_principals.get(username);
            if ( u == null && username.indexOf(".") != -1) {
                String s = username.replace('.', '$');
                u = (ProgressPasswordUser) m_principals.get(s);
            }
        } catch (ClassCastException e) {
            u = null;
        }

        if (u == null){
                // allow external principals

                if ( (BrokerComponent.getBrokerComponent().getTraceMask().intValue() & BrokerComponent.TRACE_EXTERNAL_AUTHENTICATION) > 0) {
                    Object[] obj = new Object[] { username.replace('$', '.'), groupname };
                    String s =  prMessageFormat.format(progress.message.broker.prAccessor.getString("STR358"), obj);
                              BrokerComponent.getComponentContext().logMessage(s, Config.FINEST);
                }

                u = new ProgressPasswordUser(username,"");
                u.setInternalPrincipal(false);
                u.setExternalGroups(null);
        }

        if (u == null) {
            String mf409 = prAccessor.getString("STR109");
            Object[] ob409 = { username };
            String error = MessageFormat.format(mf409, ob409);
            throw new EUnknownPrincipal(error);
        }

        return new AddGroupMemberEvent(m_parent, m_startTime, m_vtime+1, g, u);
    }

    /**
     * Links both sides, so the group lists the user and the user lists the group.
     */
    final void processAddGroupMemberEvent(AddGroupMemberEvent evt) {
        ProgressGroup g = evt.getGroup();
        ProgressPasswordUser u = evt.getUser();
        g.addMember(u);
        u.addGroup(g);
    }

    /**
     * An unknown name, or one held by a group, becomes a temporary external user that is used only
     * when the group reports it as a member; otherwise EUnknownPrincipal is raised.
     */
    final RemoveGroupMemberEvent prepareRemoveGroupMemberEvent (String groupname, String username)
    throws EUnknownPrincipal {
        ProgressGroup g = null;
        ProgressPasswordUser u = null;

        g = lookUpGroup(g, groupname);
        if (g == null) {
            String mf434 = prAccessor.getString("STR110");
            Object[] ob434 = { groupname };
            throw new EUnknownPrincipal(MessageFormat.format(mf434, ob434));
        }


        try {
            u = (ProgressPasswordUser) m_principals.get(username);
        } catch (ClassCastException e) {
            u = null;
        }

        if (u == null) {
                  u = new ProgressPasswordUser(username,"");
                  u.setInternalPrincipal(false);
                  u.setCreatedDueToACLEntry(true);
                  u.setExternalGroups(null);
                    if(!g.isMember(u)) {
                        u = null;
                    }
        }

        if (u == null) {
            String mf440 = prAccessor.getString("STR111");
            Object[] ob440 = { username };
            throw new EUnknownPrincipal(MessageFormat.format(mf440, ob440));
        }

        return new RemoveGroupMemberEvent(m_parent, m_startTime, m_vtime+1, g, u);
    }

    /**
     * Returns null when the name is absent and keeps the given value, null from every caller, when
     * the name belongs to a user.
     */
    private ProgressGroup lookUpGroup(ProgressGroup current, String groupname) {
        ProgressGroup g = current;
        try {
            g = (ProgressGroup) m_principals.get(groupname);
        } catch (ClassCastException e) {
            // not a group; keep the given value
        }
        return g;
    }

    final void processRemoveGroupMemberEvent(RemoveGroupMemberEvent evt) {
        ProgressGroup g = evt.getGroup();
        ProgressPasswordUser u = evt.getUser();
        g.removeMember(u);
        u.removeGroup(g);
    }

    /**
     * The event carries no parent and zero stamps, and it references the live ACL and QOP tables
     * rather than copies.
     */
    final SecDBReinitEvent prepareSecDBReinitEvent() {
        return new SecDBReinitEvent(null, 0, 0, m_subjectACLEntries, m_qops);
    }

    /**
     * A start time different from this cache's rejects the event, and so does a version at or
     * below m_vtime. A gap is logged but still applied. With m_vtime 7, version 7 is rejected, 8
     * is applied, and 10 is logged as expecting 8 and then applied, leaving m_vtime at 10. The
     * counter moves before the event runs, so a failing event still counts.
     */
    final boolean processEvent(SecurityEvent evt) {
        if (evt.getStartTime() != m_startTime)
            return false;

        int evttime = evt.getVTime();
        if (evttime <= m_vtime)
            return false;
        else if (evttime > m_vtime + 1)
            BrokerComponent.getComponentContext().logMessage (prAccessor.getString("STR112") + evttime +
                                           " (expected " + (m_vtime + 1) + ")", Config.WARNING);
        m_vtime = evttime;

        evt.callProcessMethod(this);

        return true;
    }


    /**
     * Returns the live table, not a copy.
     */
    public final Hashtable<String, Vector<SubjectAclEntry>> getSubjectACLEntries() {
        return m_subjectACLEntries;
    }

    public final Hashtable<String, Vector<RoutingUserAclEntry>> getRoutingUserACLEntries() {
        return m_routingUserACLEntries;
    }


    /**
     * Returns false when no authentication provider is registered. A null or empty list means
     * every external user from getExternalUsers. Names are changed from '$' to '.' in place in the
     * array passed in, and each returned user is rebuilt with '.' mapped back to '$', marked
     * external, given its group names as a list and passed to the registrar. Any other failure is
     * rethrown as a ConnectionException carrying its message.
     */
    public boolean updateExternalUsers(String[] uids) throws ConnectionException {
        try {
            IAuthentication aspi = AgentRegistrar.getAuthenticationSPI();
            if (aspi == null) return false;
            if (uids == null || uids.length == 0) {
                uids = getExternalUsers();
            }
            for (int i = 0; i < uids.length; i++)
              uids[i] = uids[i].replace('$','.');
            IPasswordUser[] users = aspi.updateUserInfo(uids);
            if (users != null) {
                for (int i = 0; i < users.length; i++) {
                    IPasswordUser user = users[i];
                    if (user != null) {
                        ProgressPasswordUser p = new ProgressPasswordUser(
                          user.getName().replace('.','$'),
                          user.getPassword());
                        p.setInternalPrincipal(false);
                        String[] externalGroup = user.getGroups();
                        if (externalGroup != null) {
                            ArrayList<String> g = new ArrayList<String>();
                            for (int j = 0; j < externalGroup.length; j++ ) {
                                g.add(externalGroup[j]);
                            }
                            p.setExternalGroups(g);
                        }
                        AgentRegistrar.getAgentRegistrar().processExternalUsersAndGroupMap(p);
                    }
                }
            }
            return true;
        } catch (ConnectionException e) {
            throw e;
        } catch (java.lang.Throwable e) {
            throw new ConnectionException(e.getMessage());
        }
    }


    /**
     * Collects the stored names, in their '$' form, of password users that are not internal
     * principals; when there are none the array is empty.
     */
    public String[] getExternalUsers() throws ConnectionException {
        ArrayList<String> externalUsers = new ArrayList<String>();
        Enumeration<ProgressPrincipal> entries = m_principals.elements();
        if (entries != null) {
            while (entries.hasMoreElements()) {
                Object element = entries.nextElement();
                if (element != null && (element instanceof ProgressPasswordUser)) {
                    ProgressPasswordUser p = (ProgressPasswordUser)element;
                    if (!p.isInternalPrincipal()) {
                        externalUsers.add(p.getName());
                    }
                }
            }
        }
        String[] users = new String[externalUsers.size()];
        externalUsers.toArray(users);
        return users;
    }
}
