package progress.message.db.pse.util;

import progress.message.db.pse.PSEDbContext;

/**
 * This class provides the context/information needed by the OpExec.exec method.
 * 
 */

public class OpContext
{
    // operation type
    public static final int OPTYPE_READ = 1;
    public static final int OPTYPE_UPDATE = 2;
    
    // read type
    public static final int READ_UNCOMMITTED = 1;
    public static final int READ_SERIALIZABLE = 2;

    private static final String  OPTYPE_STRINGS[] = { "<none>", "READ", "UPDATE"};
    private static final String READ_STRINGS[] = {"<none>", "UNCOMMITTED", "SERIALIZABLE"};

    public int m_opType;
    public int m_readType;
    public PSEDbContext m_dbCtx;

    /**
     * @param optype could be OPTYPE_READ or OPTYPE_UPDATE
     * @param readtype could be READ_UNCOMMITTED or READ_SERIALIZABLE.
     * @param ctx A PSEDbContext.
     */
    public OpContext(int optype, int readtype, PSEDbContext ctx)
    {
        m_opType = optype;
        m_readType = readtype;
        m_dbCtx = ctx;

    }
    
    /**
     * The readtype is set to READ_SERIALIZABLE.
     * @param optype could be OPTYPE_READ or OPTYPE_UPDATE
     * @param ctx A PSEDbContext.
     */
    public OpContext(int optype, PSEDbContext ctx)
    {
        m_opType = optype;
        // In OpExec only READ with READ_UNCOMMITTED takes the shared read lock; this default means
        // the update lock is taken.
        m_readType = READ_SERIALIZABLE;
        m_dbCtx = ctx;

    }
    
    public String toString()
    {
        return "OpContext: optype= " + OPTYPE_STRINGS[m_opType] + ", readtype= " + READ_STRINGS[m_readType];
    }
}
