/*
 * Table pane shared by the send and receive sequence nodes. Subclasses supply rows through
 * getRowModel, and each row is read as an IReliableSequenceData by the two string columns. With
 * exactly one row selected, area 5 of the menu offers a cancel action. After a Yes confirmation,
 * the action collects the selected identifiers and passes them to the plugin's
 * cancelReliableSendSequences, through IReliableSequencesRuntimePlugin.
 */
package com.bradetec.mq.gui.runtime.reliablesequences;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.table.ObjectColumn;
import com.bradetec.ma.gui.table.ObjectListContentPane;
import com.bradetec.ma.gui.util.BasicPluginAction;
import com.bradetec.ma.gui.util.JBasicMenuItem;
import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.mq.common.runtime.IReliableSequenceData;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;

public class ReliableSequencesRuntimePluginContentPane extends ObjectListContentPane {

	public ReliableSequencesRuntimePluginContentPane(IPlugin plugin) {
		super(plugin);
	}

	/**
	 * The base pane has no rows of its own; the send and receive subclasses override this.
	 */
	protected List getRowModel(IPlugin plugin) {
		return null;
	}
	public JComponent[] getMenuItems(int area) {
       // check to see if valid selection was made; if not, return default
        if( getTable().getSelectedRowCount() != 1  ) {  
            return super.getMenuItems( area );
        }
           
        // For area 5 the cancel item replaces the default items instead of being added to them.
        if ( area == 5 ) {
            return new JComponent[] {new JBasicMenuItem(new CancelSequenceAction(getPlugin()))}; 
        }
        else {
            return super.getMenuItems(area);
        } 		
	}

	/**
	 * Column ids SEQID and MSGCNT pick which field each column shows; the last argument is passed
	 * to ObjectColumn as its type.
	 */
	public TableColumn[] getColumns() {
		return new TableColumn[] {
				new StringTableColumn(0,"Sequence ID", StringTableColumn.SEQID, 70),
				new StringTableColumn(1,"Message Count", StringTableColumn.MSGCNT, 30)
		};
	}
	
	/**
	 * Returns the sequence Ids for the selected reliable send sequences
	 * @return - the arraylist of association Ids or empty list
	 */
	protected ArrayList getSelectedReliableSendSequences() {
		// Collection stops at the first selected item that is not an IReliableSequenceData and
		// returns the IDs gathered so far. For example, a selection of [A, B, x, C] gives [A, B],
		// and an empty selection gives an empty list.
		Object[] selection = getSelectedItems();
	    ArrayList<String> selectedItems = new ArrayList<String>();
	    for (int i = 0; i < selection.length; i++) {
	        if (selection[i] instanceof IReliableSequenceData) {
	            selectedItems.add(((IReliableSequenceData)selection[i]).getIdentifier());
	        }
	        else {
	            return selectedItems;
	        }
	    }
	    return selectedItems;
	}
	
	/**
	 * One column class serves both columns, switching on m_id to pick the value to show.
	 */
	class StringTableColumn extends ObjectColumn
    {
	     public static final int SEQID = 0;
		 public static final int MSGCNT = 1;
	
        private int m_id;
        
		public StringTableColumn(  int modelIndex,
		 		                   String columnName, 
								   int id,
		                            int type ) 
        {
            super( modelIndex, columnName, type );
            m_id = id;  // selects which value this column shows
        }
		
        public Object getColumnValue(Object row)  {
        
            // A null row or a row of another type shows as an empty string.
            if( row == null || !(row instanceof IReliableSequenceData) ) {
                return "";    
            }
                                
	        IReliableSequenceData domainData = (IReliableSequenceData)row;
	        
	        String value = "";  
	        // An id other than SEQID or MSGCNT leaves the value as the empty string.
	        switch( m_id )
	        {
				case SEQID:
					value = domainData.getIdentifier();
					break;
				case MSGCNT:					
					// The outstanding count is boxed and turned into decimal text, so 42 is shown
					// as "42".
					value = (new Long(domainData.getOutstandingMessageCount())).toString(); 
	        }

        return value;
        }
    } // EOF StringTableColumn
	
	/**
	 * class CancelSequenceAction to cancel the reliable send sequence
	 */
	class CancelSequenceAction extends BasicPluginAction {
		
	    public CancelSequenceAction(IPlugin plugin) {    
	            super(plugin, "sequence.cancel");
	            
	        }
	        
		        public void actionPerformed(ActionEvent e) {
					// Only a Yes answer goes ahead; No or closing the dialog cancels nothing.
					if( MgmtConsole.getMgmtConsole().showConfirmDialog(MgmtConsole.getMgmtConsole(), 
							"Are you sure you want to cancel the selected sequence?", "Cancel Confirmation", 
							JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION ) 
			  
				{
					// The selection is read when run executes, not when the menu item was clicked.
					Runnable doCancelReliableSequence = new Runnable() {
		                public void run() {		                	
		                	// The cast works for both send and receive plugins, since both
		                	// implement IReliableSequencesRuntimePlugin.
		                	IReliableSequencesRuntimePlugin plugin = (IReliableSequencesRuntimePlugin) getPlugin();                  
		                	plugin.cancelReliableSendSequences(getSelectedReliableSendSequences());
		                }
		            };
		            // The cancel is queued on the Swing event thread, so it runs after the current
		            // event has finished.
		            SwingUtilities.invokeLater(doCancelReliableSequence);        
							
				}
				}	
				
				public boolean isEnabled() {
					// Enabled for any non-empty selection, while getMenuItems offers this action
					// only when exactly one row is selected.
					return getSelectedItems().length > 0;
				}  
	    }
}
