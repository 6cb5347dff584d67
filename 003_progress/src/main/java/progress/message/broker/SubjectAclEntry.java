package progress.message.broker;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.security.Principal;
import java.util.Objects;

import progress.message.security.EPermissionConflict;
import progress.message.security.EUnknownPermission;
import progress.message.zclient.FastVector;
import progress.message.zclient.Group;
import progress.message.zclient.ISubject;
import progress.message.zclient.ISubjectMatchObject;
import progress.message.zclient.ProgressPrincipal;
import progress.message.zclient.SearchResults;

/**
 * Each instance of SubjectAclEntry represents a permission entry within the
 * ACL list for a topic or queue.  Each instance specifies the group or
 * user as well as the actual set of permissions granted to the group or
 * user.  User permissions are evaluated prior to group permissions.  Each
 * kind of permission (e.g., publish or subscribe) can be in three states
 * for an entry:
 * <UL>
 * <LI>Allowed</LI>
 * <LI>Denied</LI>
 * <LI>Unassigned</LI>
 * </UL>
 * For example, if an entry states that a user is allowed publish
 * permission, then any instance of that user has publish permission.
 */

public final class SubjectAclEntry implements ISubjectMatchObject, Serializable
{
    /**
     * Principal for this ACL entry
     */
    Principal m_principal;
    /**
     * Permissions specifically allowed for this entry
     */
    byte m_posPerms;
    /**
     * Permissions specifically denied for this entry
     */
    byte m_negPerms;
    /**
     * True if m_principal is a group
     */
    boolean m_isGroup;
    /**
     * The user includes group permissions
     */
    boolean m_includesGroupPerms;

    /**
     * Initial (blank) starting permissions
     */
    private static final byte NoPosPerms = (byte)0x0;
    /**
     * All bits set means nothing is denied; a permission bit cleared in m_negPerms marks a denial.
     */
    private static final byte NoNegPerms = (byte)0xff;

    /**
     * Number of permissions per entry
     */
    private static final int NumPermissions = 4;
    
    /**
     * Actual permission bits.
     */
    public static final byte PosPublishPermission   = (byte)0x1;
    /**
     * Queue names share the topic bits: Send equals Publish, Receive equals Subscribe.
     */
    public static final byte PosSendPermission   = (byte)0x1;
    public static final byte PosSubscribePermission = (byte)0x2;
    public static final byte PosReceivePermission = (byte)0x2;
    public static final byte PosGuaranteedPermission = (byte)0x4;
    public static final byte PosBrowsePermission = (byte)0x8;

    /**
     * Negative constants are the complement of the positive bit, e.g. ~0x01 = 0xfe.
     */
    public static final byte NegPublishPermission   = (byte)0xfe;
    public static final byte NegSendPermission   = (byte)0xfe;
    public static final byte NegSubscribePermission = (byte)0xfd;
    public static final byte NegReceivePermission   = (byte)0xfd;
    public static final byte NegGuaranteedPermission = (byte)0xfb;
    public static final byte NegBrowsePermission = (byte)0xf7;

    /**
     * The bits a positive permission may set; perm & ~UnusedPosPermissions finds any other.
     */
    public static final byte UnusedPosPermissions = (byte)0x0f;
    /**
     * Only the low four bits carry permissions, matching NumPermissions 4.
     */
    public static final byte UnusedNegPermissions = (byte)0x0f;

    /**
     * Instantiate an entry for a specific user or group name
     *
     * @param principal Principal for entry.
     */
    public SubjectAclEntry(Principal principal)
    {
        m_principal = principal;
        m_posPerms = NoPosPerms;
        m_negPerms = NoNegPerms;
        m_isGroup = (principal instanceof Group);
    } // end SubjectAclEntry constructor


    /**
     * Return the principal of this entry
     */
    public Principal getPrincipal()
    {
        return m_principal;
    }

    /**
     * Flag indicating inclusion of group perms
     */
    public boolean includesGroupPerms()
    {
        return m_includesGroupPerms;
    }

    /**
     * Set flag indicating inclusion of group perms
     */
    public void setIncludesGroupPerms(boolean inc)
    {
        m_includesGroupPerms = inc;
    }



    /**
     * Add permission for this entry
     *
     * @param perm Permission bit
     * @throws EUnknownPermission Permission not defined
     */
    public synchronized void addPermission(byte perm)
        throws EUnknownPermission, EPermissionConflict
    {
        addPermission(perm, false);
    }


    /**
     * Add permission for this entry
     *
     * @param perm Permission bit
     * @param merge Allow permission to override previous settings
     * @throws EUnknownPermission Permission not defined
     * @throws EPermissionConflict Permission conflict
     */
    public synchronized void addPermission(byte perm, boolean merge)
        throws EUnknownPermission, EPermissionConflict
    {
        if (invalidPermission(perm))
        {
            throw new EUnknownPermission();
        }

        // A positive permission has no bits outside the low four; otherwise it is a negative mask.
        if ((perm & ~UnusedPosPermissions) == 0)
        {
            // We are adding a positive permission.
            byte newPerm = (byte)(perm | m_posPerms);
            if (merge)
            {
                // reset both positive and negative permissions
                // based on the new permission.
                m_negPerms |= newPerm;
                m_posPerms = newPerm;
            }
            else
            {
                // Without merge, allowing a bit that is denied is a conflict, e.g. pos 0x1 with
                // neg 0xfe.
                if ((newPerm & ~m_negPerms) != 0)
                {
                    throw new EPermissionConflict(permissionString(perm));
                }
                m_posPerms = newPerm;
            }
        }
        else
        {
            // We are adding a negative permission.
            byte newPerm = (byte)(perm & m_negPerms);
            if (merge)
            {
                // reset both positive and negative permissions
                // based on the new permission.
                m_posPerms &= newPerm;
                m_negPerms = newPerm;
            }
            else
            {
                // Without merge, denying a bit that is currently allowed is a conflict.
                if ((m_posPerms & ~newPerm) != 0)
                {
                    throw new EPermissionConflict(permissionString(perm));
                }
                m_negPerms = newPerm;
            }
        }
    } // end SubjectAclEntry.addPermission


    /**
     * Remove permission for this entry.
     *
     * @param perm Permission bit.
     * @throws EUnknownPermission Permission not defined
     * @throws EPermissionConflict Permission would result in conflict
     */
    public synchronized void removePermission(byte perm)
        throws EUnknownPermission, EPermissionConflict
    {
        if (invalidPermission(perm))
        {
            throw new EUnknownPermission();
        }

        if ((perm & ~UnusedPosPermissions) == 0)
        {
            // We are removing a positive permission.
            byte newPerm = (byte)(~perm & m_posPerms);
            if ((newPerm & ~m_negPerms) != 0)
            {
                throw new EPermissionConflict(permissionString(perm));
            }
            m_posPerms = newPerm;
        }
        else
        {
            // We are removing a negative permission.
            byte newPerm = (byte)(~perm | m_negPerms);
            if ((m_posPerms & ~newPerm) != 0)
            {
                throw new EPermissionConflict(permissionString(perm));
            }
            m_negPerms = newPerm;
        }
    } // end SubjectAclEntry.removePermission


    /**
     * Add permissions for this entry, clearing any 'not specified'
     * permissions in the accumulated permissions.
     * If a permission was previously denied, the allow has no affect.
     *
     * @param perms Permissions to add.
     * @throws EUnknownPermission Permission not defined
     */
    public synchronized void addPosPermissions(byte perms)
        throws EUnknownPermission
    {
        // Only low-nibble bits are accepted; several bits at once are allowed here, unlike
        // addPermission.
        if ((perms & ~UnusedPosPermissions) != 0)
        {
            throw new EUnknownPermission();
        }
        // Denials are not checked, so an allow may coexist with a denial; checkPermission lets the
        // denial win.
        m_posPerms |= perms;
    } // end SubjectAclEntry.addPosPermissions

        
    /**
     * Check for a given permission.
     *
     * @param perm Bit to check.
     * @return true if the permission assigned, false otherwise.
     * @throws EUnknownPermission Permission not defined
     */
    public boolean checkPermission(byte perm) throws EUnknownPermission
    {
        // Only single positive bits can be checked; negative masks are rejected.
        if (invalidPermission(perm) || ( (perm & ~UnusedPosPermissions) != 0) )
        {
            throw new EUnknownPermission();
        }
        // A denial wins over an allow for the same bit.
        if ((perm & ~m_negPerms) != 0)
        {
            // deny requested.
            return false;
        }
        return ((perm & m_posPerms) != 0);
    }

    /**
     * If subject matches the current ACL entry then this method
     * will add this entry to the result set.
     */
    public final void prefixMatch( ISubject subject, SearchResults result )
    {
        // Parent results are filled first so the entries merged here reflect the combined chain.
        BrokerSearchResults parent = (BrokerSearchResults) result.getSearchParent();
        if ( parent != null )
        {
            prefixMatch( subject, parent );
        }

        BrokerSearchResults set = (BrokerSearchResults) result;
        FastVector v;

        if (m_isGroup)
        {
            v = set.m_groupAcls;
        }
        else
        {
            v = set.m_userAcls;
        }

        // Check the current list of ACL permissions to see if this
        // entry already exists, otherwise add it to the result set.
        SubjectAclEntry entry = findPrincipalEntry( v );
        if ( entry != null )
        {
            updateAclEntry( entry );
        }
        else
        {
            synchronized ( v )
            {
            	// A copy is stored so later changes to the result do not alter this entry.
            	v.addElement( copy() );
            }
        }
    }

    
    public final boolean localEffect()
    {
        return false;
    }
    
    /**
     * Return a SubjectAclEntry and a different principal but having
     * the same permission bits bits.
     *
     * @param principal Principal for the new instance.
     *
     * @return New SubjectAclEntry for the passed principal.
     */
    public SubjectAclEntry copyForPrincipal( Principal principal )
    {
        SubjectAclEntry newEntry = copy();
        newEntry.m_principal = principal;
        newEntry.m_isGroup = principal instanceof Group;
        return newEntry;
    }

    /**
     * Return a SubjectAclEntry and a different principal but having
     * the same positive permission bits bits.
     *
     * @param principal Principal for the new instance.
     *
     * @return New SubjectAclEntry for the passed principal.
     */
    public SubjectAclEntry copyPosPermissions( Principal principal )
    {
        // The new entry gets no denials: m_negPerms stays at its all-set default.
        SubjectAclEntry newEntry = new SubjectAclEntry(m_principal);
        newEntry.m_posPerms = m_posPerms;
        newEntry.m_principal = principal;
        newEntry.m_isGroup = principal instanceof Group;
        return newEntry;
    }

    
    /**
     * Return true if permission is invalid (multiple or undefined bits)
     * To be valid a single positive bit must be set.
     * @param permParam Permission
     * @return True if invalid
     */
    private static final boolean invalidPermission(byte permParam)
    {
        // Make sure no bits outside of defined bits are set.
        byte perm = permParam;
        // Rejects values with both high bits cleared and low bits outside a single negative mask,
        // e.g. 0x11.
        if ((perm & ~UnusedPosPermissions) != 0 &&
            (perm | UnusedNegPermissions) != (byte)0xff)
        {
            // Some other undefined bits were set.
            return true;
        }

        // Determine if permission represents a positive
        // or negative permission.
        if ((perm & ~UnusedPosPermissions) != 0)
        {
            // Negative permission.
            // Invert all the bits for checking.
            perm = (byte)(perm ^ 0xffffffff);
        }

        // Make sure only a single bit is set
        int numPermissions = 0;
        // Only the low four bits are examined, so exactly one of them must be set.
        for(int i=0; i<NumPermissions; i++)
        {
            if ((perm & 0x01) != 0)
            {
                if (numPermissions == 1)
                {
                    // Multiple bits were set
                    return true;
                }
                numPermissions++;
            }
            perm = (byte)(perm >> 1);
        }
        return (numPermissions != 1);
    } // end SubjectAclEntry.invalidPermission


    /**
     * Return String representing permission bit
     *
     * @param perm Permission bit
     * @return String representing permission bit
     */
    private static final String permissionString(byte perm)
    {
        switch(perm)
        {
        // Send and Receive share values with Publish and Subscribe, so they print as those names;
        // Browse falls to the default.
        case PosPublishPermission:
            return "Publish";
        case PosSubscribePermission:
            return "Subscribe";
        case NegPublishPermission:
            return "Negative Publish";
        case NegSubscribePermission:
            return "Negative Subscribe";
        case PosGuaranteedPermission:
            return "Guaranteed";
        case NegGuaranteedPermission:
            return "Negative Guaranteed";
        default:
            return "Unknown permission";
        }
    } // end SubjectAclEntry.permissionString


    /**
     * Search FastVector for entry matching the principal
     * of this entry.
     *
     * @param aclList FastVector of SubjectAclEntry.
     */
    private SubjectAclEntry findPrincipalEntry(FastVector aclList)
    {
        // Reads the vector's fields directly without locking it, while additions elsewhere lock
        // it.
        for (int i = 0; i < aclList.m_count; i++)
        {
            SubjectAclEntry entry =
                (SubjectAclEntry)aclList.m_data[i];
            if (m_principal.equals(entry.m_principal))
            {
                return entry; // match found
            }
        }
        return null; // no match
    } // end SubjectAclEntry.findPrincipalEntry


    /**
     * Return a copy of this object.
     * NOTE: the principal is shared, not copied.
     *
     * @return Copy of this instance.
     */
    private SubjectAclEntry copy()
    {
        SubjectAclEntry copyEntry = new SubjectAclEntry( m_principal );
        copyEntry.m_isGroup = m_isGroup;
        copyEntry.m_posPerms = m_posPerms;
        copyEntry.m_negPerms = m_negPerms;
        return copyEntry;
    }


    /**
     * Update the Acl list.  The Acl list is known to contain a permission for
     * a group or user corresponding to this entry.  Adjust that entry so that
     * if this entry doesn't allow it, it won't allow it.
     *
     * @param entry Entry to be updated.
     */
    private void updateAclEntry(SubjectAclEntry entry)
    {
        // If this entry doesn't allow it, then the one pointed
        // to by entry can't allow it.
        byte newPosPerms = (byte)(m_posPerms | entry.m_posPerms);
        newPosPerms = (byte)(newPosPerms & m_negPerms);
        entry.m_posPerms = newPosPerms;

        // The negative bits go in the opposite direction.
        byte newNegPerms = (byte)(entry.m_negPerms & m_negPerms);
        newNegPerms = (byte)(newNegPerms | m_posPerms);
        entry.m_negPerms = newNegPerms;
    } // end SubjectAclEntry.updateAclEntry

    public void setPermissions(byte pos, byte neg)
    {
        m_posPerms = pos;
        m_negPerms = neg;
    }

    public byte getPosPermissions()
    {
        return m_posPerms;
    }

    public byte getNegPermissions()
    {
        return m_negPerms;
    }


    /**
     * Add string <permString> into a SubjectAclEntry
     * @param permString permission letters, each optionally preceded by '-'
     * @throws EUnknownPermission
     */
    public synchronized void setPermissions(String permString)
        throws EUnknownPermission
    {
        byte posPerms = NoPosPerms;
        // Starts with nothing allowed and nothing denied; parse errors leave the entry unchanged.
        byte negPerms = NoNegPerms;

        boolean neg = false;
        int p=0;
        for ( ; p<permString.length(); p++ )
        {
            switch ( permString.charAt( p ) )
            {
            case 'p':
            // Queue letters map onto the same bits as topic letters: 'S' as 'p', 'R' as 's'.
            case 'S':
                if ( neg )
                {
                    negPerms &= (byte)~PosPublishPermission;
                }
                else
                {
                    posPerms |= PosPublishPermission;
                }
                neg=false;
                break;
            case 's':
            case 'R':
                if ( neg )
                {
                    negPerms &= (byte)~PosSubscribePermission;
                }
                else
                {
                    posPerms |= PosSubscribePermission;
                }
                neg=false;
                break;
            case 'g':
                if ( neg )
                {
                    negPerms &= (byte)~PosGuaranteedPermission;
                }
                else
                {
                    posPerms |= PosGuaranteedPermission;
                }
                neg=false;
                break;
            // '-' negates only the next letter; "--p" or a trailing '-' is rejected.
            case '-':
                // A second '-' in a row is not allowed.
                if (!neg)
                {
                    neg=true;
                }
                else
                {
                    throw new EUnknownPermission(permString);
                }
                break;
            default:
                throw new EUnknownPermission( permString );
            }
        }

        // Make sure the last one is either on or off.
        if (!neg)
        {
            // Now make sure all positive bits has matching negative bits
            if ((posPerms & ~negPerms) != 0)
            {
                throw new EUnknownPermission(permString);
            }
            m_posPerms = posPerms;
            m_negPerms = negPerms;
        }
        else
        {
            throw new EUnknownPermission( permString );
        }
    }


    /**
     * Create string representing permission bits.
     * Unassigned permissions are not displayed.
     */
    public String getPermissionString()
    {
        String permString = "";

        if ((m_posPerms & PosPublishPermission) != 0)
        {
            permString += "p";
        }
        else if ((m_negPerms | NegPublishPermission) != NoNegPerms)
        {
            permString += "-p";
        }

        if ((m_posPerms & PosSubscribePermission) != 0)
        {
            permString += "s";
        }
        else if ((m_negPerms | NegSubscribePermission) != NoNegPerms)
        {
            permString += "-s";
        }

        if ((m_posPerms & PosGuaranteedPermission) != 0)
        {
            permString += "g";
        }
        else if ((m_negPerms | NegGuaranteedPermission) != NoNegPerms)
        {
            permString += "-g";
        }

        return permString;
    } // end SubjectAclEntry.getPermissionString
    
    public String getQueuePermissionString()
    	{
        String permString = "";

        if ((m_posPerms & PosSendPermission) != 0)
        {
            permString += "S";
        }
        else if ((m_negPerms | NegSendPermission) != NoNegPerms)
        	{
            permString += "-S";
        }

        if ((m_posPerms & PosReceivePermission) != 0)
        {
            permString += "R";
        }
        else if ((m_negPerms | NegReceivePermission) != NoNegPerms)
        	{
            permString += "-R";
        }
        return permString;
    }


    /**
     * Provide a meaningful content test of the current object
     * with a passed object.
     */
    public boolean equals( Object obj )
    {
        // Identity is the principal alone; permission bits are ignored, consistent with hashCode.
        return (obj instanceof SubjectAclEntry) &&
            ((SubjectAclEntry)obj).getPrincipal().equals( m_principal );
    }
    
    public int hashCode()
    {
    	return Objects.hash(m_principal);
    }


    /**
     * Writes the principal's stream handle, the permissions and the flags
     * of this entry.
     * @throws IOException 
     */
    public void serialize(DataOutput dos) throws IOException {
        // Only the principal's stream handle is written, so unserialize needs the same handle
        // table; the cast fails for other principal types.
        dos.writeInt( ((ProgressPrincipal)m_principal).getStreamHandle() );
        dos.writeByte( m_posPerms );
        dos.writeByte( m_negPerms );
        dos.writeBoolean( m_isGroup );
        dos.writeBoolean( m_includesGroupPerms ); 
    }

    
    /**
     * @param dis stream written by serialize
     * @param streamHandles principals indexed by stream handle
     * @return the entry read from the stream
     * @throws IOException 
     */
    static public SubjectAclEntry unserialize(DataInput dis, ProgressPrincipal[] streamHandles) throws IOException {
        
        // The handle must index streamHandles or an ArrayIndexOutOfBoundsException is thrown.
        SubjectAclEntry subaclentry = new SubjectAclEntry( streamHandles[dis.readInt()] );
        // Arguments evaluate left to right, so the positive byte is read before the negative one,
        // matching serialize.
        subaclentry.setPermissions( dis.readByte(), dis.readByte() );
        subaclentry.m_isGroup =  dis.readBoolean();
        subaclentry.setIncludesGroupPerms( dis.readBoolean() );
        return subaclentry;
    }
   
    public boolean isBatchable()
    {
        return false;
    }

    
    public boolean isBatchAtomic(boolean batchAtomicIfNonDurable)
    {
        return false;
    }


    /**
     * Return true if there are no positive or negative permissions
     *
     * @return True if empty
     */
    public boolean isEmpty()
    {
        // Empty means nothing allowed and nothing denied, the constructor's starting state.
        if ((m_posPerms == NoPosPerms) && (m_negPerms == NoNegPerms))
        {
            return true;
        }
        return false;
    } // end SubjectAclEntry.isEmpty


} // end class SubjectAclEntry
