package progress.message.interbroker;

import progress.message.zclient.Label;

/**
 *  Event signalling to the Interbroker
 *  that a label update has occurred
 */
class LabelUpdateEvent extends IBEvent
{
    //--------------------------------------------------------------------------
    // constructor

    /**
     *  The constructor receives an id -- the LBGrouping for which
     *  something has happened -- and the old and new labels, which
     *  allows the Interbroker to walk the Grouping table and
     *  keep it up to date
     */
    protected
    LabelUpdateEvent ( long id, Label oldLabel, Label newLabel )
    {
        // Holds the grouping id with the labels from before and after the update so the
        // Interbroker can move entries in its grouping table.
        m_id        = id;
        m_oldLabel  = oldLabel;
        m_newLabel  = newLabel;
        
    } // Constructor

    //--------------------------------------------------------------------------
    // process the label update event
        
    @Override
    public void
    process ( Interbroker ib )
    {
        // call back to the Interbroker,
        // which will update its LBGrouping table
            
        ib.processLabelUpdate ( this );

    } // process
    
    //--------------------------------------------------------------------------
    // package private methods
    
    long getId ( )
    {
        return ( m_id );
        
    } // getId

    Label getOldLabel()
    {
        return m_oldLabel;
    }

    Label getNewLabel()
    {
        return m_newLabel;
    }
    
    //--------------------------------------------------------------------------
    // data members

    // id of the grouping
    private long   	m_id;
    // old label, represents group binding
    private Label   m_oldLabel;
    // new label, represents group binding
    private Label   m_newLabel;

} // LabelUpdateEvent class
