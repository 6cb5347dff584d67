package progress.message.broker;

import java.security.Principal;
import java.util.Iterator;

import progress.message.security.EUnknownPermission;
import progress.message.util.EAssertFailure;
import progress.message.zclient.FastVector;
import progress.message.zclient.Group;
import progress.message.zclient.ISubject;
import progress.message.zclient.SubjectSpace;
import progress.message.zclient.SubjectUtil;

/**
 * This is the <code>Authorize</code> class of the
 * access control list (ACL) permission layer.
 * Its main checkPermission(...) static operation
 * ascertains if a specific user has permission per a
 * specific ACL and operation.
 */
public final class Authorize
{
    private static final String NEG = ", neg: ";
    // volatile for thread visibility
    private static volatile SubjectSpace m_table = null;
    /**
     * Sets the SubjectSpace used to look up the ACL entries.
     * @param table the SubjectSpace instance
     */
    final static void setSubjectSpace(SubjectSpace table)
    {
        m_table = table; // update the static state var
    }
    /**
     * This static method evaluates the specified permission
     * (per the specified operation) of the specified user
     * matched against the specified pattern in the subject.
     * @param user the Principal (JMS user)
     * @param subject the ISubject (most typically, a Subject)
     * @param operation the operation code
     * @return <code>boolean</code> true if user has permission
     * @see progress.message.zclient.ISubject
     * @see progress.message.zclient.Subject
     */
    public static boolean checkPermission(Principal user,
            ISubject subject, int operation)
    {
        // Null or unset subjects, users whose name maps to a subject group, and reply subjects are
        // granted without any ACL lookup.
        if (checkInputParameters(user, subject))
        {
            return true;
        }
        logInputParameters(user, subject, operation);
        /*
         * If the requested topic or queue is a temporary
         * destination, access is granted.  Don't undo this!
         */
        if (subject.isTemporary())
        {
            // On a temporary destination, operations 1 and 2 are always granted; other operations
            // still go through the ACLs.
            switch(operation) {
                case 1: // fall
                case 2:
                    return true;
                default:
                    break;
            }
        }
        // checkSubjects returns true on denial, hence the negation.
        return !checkSubjects(user, subject, operation);
    }
    private static boolean checkSubjects(Principal user,
            ISubject subject, int operation)
    {
        BrokerSearchResults results = new BrokerSearchResults();
        // Every single subject must pass; the first denial ends the whole check.
        Iterator<ISubject> subjects = subject.getSingleSubjects();
        while(subjects.hasNext())
        {
            ISubject singleSubject = subjects.next();
            m_table.get(singleSubject, results);
            boolean groupPermsFound = false;
            // user acls
            SubjectAclEntry merge = null;
            int userIndex = -1;
            // User entries are scanned from last to first. The first matching entry with group
            // permissions decides alone, while user-only matches keep overwriting merge, so the
            // lowest-index one wins.
            for(int i = getAclCount(results) - 1; i >= 0; i--)
            {
                SubjectAclEntry entry = getAclEntry(
                        results.m_userAcls, i);
                if (!user.equals(entry.getPrincipal()))
                {
                    continue;
                }
                logAclUserEntry(entry);
                if (entry.includesGroupPerms())
                {
                    groupPermsFound = true;
                    // user + grp
                    if (!checkEntryPermission(operation, entry))
                    {
                        return true; // permission denied
                    }
                    // An entry that already includes group permissions settles this subject, so no
                    // group merge is needed.
                    break;
                }
                else
                { // user only
                    userIndex = i;
                    merge = entry.copyForPrincipal(user);
                }
            } // user acls
            if (groupPermsFound)
            {
                // check the next subject - the current
                // subject had user plus group permissions
                continue;
            }
            // user only check, update merge
            merge = updateMergeSubjectAclEntry(user, results, merge);
            if (merge == null)
            {
                return true; // permission denied
            }
            // user + group permissions
            merge.setIncludesGroupPerms(true);
            // update results for reuse
            updateResults(results, merge, userIndex);
            if (!checkPermission(operation, merge))
            {
                return true; // permission denied
            }
        }
        return false; // permission granted
    }
    private static SubjectAclEntry updateMergeSubjectAclEntry(
            Principal user, BrokerSearchResults results, SubjectAclEntry mergeParameter)
    {
        SubjectAclEntry merge = mergeParameter;
        int count = getGroupAclCount(results);
        for(int i = count - 1; i >= 0; i--)
        {
            SubjectAclEntry entry = getAclEntry(results.m_groupAcls, i);
            // Principals in the group ACL list must be Group instances, or this cast fails.
            if (!((Group)entry.getPrincipal()).isMember(user))
            {
                continue;
            }
            if (merge == null)
            {
                merge = entry.copyPosPermissions(user);
            }
            else
            {
                try
                {
                    merge.addPosPermissions(entry.getPosPermissions());
                }
                catch(EUnknownPermission e)
                {
                    throw new EAssertFailure(
                            "Invalid positive permissions: "
                                    + entry.getPosPermissions(), e);
                }
            }
        }
        return merge;
    }
    private static boolean checkEntryPermission(int operation, SubjectAclEntry entry)
    {
        try
        {
            // The operation is narrowed to a byte, so values outside its range wrap; for example,
            // 257 becomes 1.
            return entry.checkPermission((byte)operation);
        }
        catch(EUnknownPermission e)
        {
            // An operation the entry does not recognise is treated as an assertion failure rather
            // than as a denial.
            throw new EAssertFailure(
                    "Unknown permission: " + operation, e);
        }
    }
    private static void logAclUserEntry(SubjectAclEntry entry)
    {
    }
    private static SubjectAclEntry getAclEntry(FastVector acls, int index)
    {
        // Reads under the vector's own monitor, which is also the lock taken by updateResults.
        synchronized(acls)
        {
            return (SubjectAclEntry)acls.m_data[index];
        }
    }
    private static int getGroupAclCount(BrokerSearchResults results)
    {
        synchronized(results.m_groupAcls)
        {
            return results.m_groupAcls.m_count;
        }
    }
    private static int getAclCount(BrokerSearchResults results)
    {
        synchronized(results.m_userAcls)
        {
            return results.m_userAcls.m_count;
        }
    }
    private static void updateResults(
            BrokerSearchResults results, SubjectAclEntry merge, int userIndex)
    {
        synchronized(results.m_userAcls)
        {
            if (userIndex >= 0)
            {
                results.m_userAcls.m_data[userIndex] = merge;
            }
            else
            {
                results.m_userAcls.addElement(merge);
            }
        }
    }
    private static void logInputParameters(
            Principal user, ISubject subject, int operation)
    {
    }
    private static boolean checkInputParameters(Principal user, ISubject subject)
    {
        if (subject == null || !subject.isSubjectSet())
        {
            return true;
        }
        // A user name that resolves to a subject group bypasses all ACL checks.
        if (SubjectUtil.getSubjectGroup(user.getName()) != null)
        {
            return true;
        }
        return subject.isReply();
    }
    private static boolean checkPermission(int operation, SubjectAclEntry merge)
    {
        return checkEntryPermission(operation, merge);
    }
}
