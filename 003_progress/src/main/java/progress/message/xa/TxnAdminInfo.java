package progress.message.xa;

import java.util.Vector;

/**
 * The owners of a prepared transaction branch (user ids and application
 * ids), for the broker's administration requests.
 */
public class TxnAdminInfo implements java.io.Serializable
{
    private static final long serialVersionUID = 1L;

    private Vector m_ownerIds;
    private Vector m_ownerAppids;

    /**
     * The vectors are stored as given, not copied, so later changes to them show here.
     */
    public TxnAdminInfo(Vector ownerIds, Vector ownerAppids) {
        m_ownerIds = ownerIds;
        m_ownerAppids = ownerAppids;
    }

    public Vector getOwnerIds() {
        return m_ownerIds;
    }

    public Vector getOwnerAppids() {
        return m_ownerAppids;
    }
}
