/*
 * Shows a two-column property/value table for one durable subscription, with a Details button that
 * opens a topic helper dialog for its topic. maInitialize builds the UI and then calls initForm,
 * which does nothing. makeMainPanel fills the rows in a fixed order from IDurableSubscriptionData,
 * turning sentinel values into text. The Details button starts disabled and is enabled only when
 * the selection begins at the Topic row. maCleanup releases the table.
 */
package com.bradetec.mq.gui.runtime;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.table.IModelTableModel;
import com.bradetec.ma.gui.table.ObjectColumn;
import com.bradetec.ma.gui.util.BasicGuiAction;
import com.bradetec.ma.gui.util.ExtendedJScrollPane;
import com.bradetec.ma.gui.util.Helper;
import com.bradetec.ma.gui.util.JMADialog;
import com.bradetec.ma.gui.util.JMAFrame;
import com.bradetec.ma.gui.util.JMultiTopicHelperDialog;
import com.bradetec.ma.gui.util.JPartitionPanel;
import com.bradetec.ma.gui.util.JRowTable;
import com.bradetec.ma.gui.util.ResourceManager;
import com.bradetec.mq.common.runtime.IDurableSubscriptionData;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.jms.JMSException;
import javax.jms.Topic;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;

import progress.message.jclient.DestinationFactory;

/**
 * Property dialog for a durable subscription
 */
public class JDSPropertyDialog extends JMADialog {
   /**
    * Property table, created in makeMainPanel and released in maCleanup.
    */
   private JRowTable m_table;

   /**
    * Subscription whose fields fill the table; it must be non-null by the time makeMainPanel runs.
    */
   private IDurableSubscriptionData m_data;
   
   /**
    * Details button; it stays null until makePropertyPanel runs, so enableTBButton checks it.
    */
   private JButton m_btnTopicProperties = null; 

   class CloseAction extends BasicGuiAction {
       public CloseAction(Action cancelAction) {
           super("dialog.close", cancelAction);
       }
   }

   /**
    * Row model that pairs a label with its displayed value.
    */
   class ProductEntry {
       private String m_feature;
       private Object  m_value; 

       public ProductEntry(String feature, Object value) {
           setFeature(feature);
           setValue(value);
       }

       public void setFeature(String feature) {
           m_feature = feature;
       }

       public String getFeature() {
           return m_feature;
       }

       public void setValue(Object value) {
           m_value = value;
       }

       public Object getValue() {
           return m_value;
       }
   }

   class DSNameTableColumn extends ObjectColumn {
       public DSNameTableColumn(int nIndex, String heading, int nPreferredPercent) {
           super(nIndex, heading, nPreferredPercent);
       }        
       public Object getColumnValue(Object entry) {
           return ((ProductEntry)entry).getFeature();    
       }
   }

   class DSValueTableColumn extends ObjectColumn {
       public DSValueTableColumn(int nIndex, String heading, int nPreferredPercent) {
           super(nIndex, heading, nPreferredPercent);
       }        
       public Object getColumnValue(Object entry) {
           // The value is cast to String, so every row's value must be a String or null.
           return (String)((ProductEntry)entry).getValue();    
       }      
   }

   public JDSPropertyDialog(JMAFrame frame, IDurableSubscriptionData data ) {
       // The second argument is the dialog's resource name.
       super(frame, "broker-ds-properties");
       m_data = data;
   }

   /**
    * Dialog's action buttons: Close only
    * @return an array of  actions
    */
   public Action[] getButtonActions() {
       return new Action[] { new CloseAction(getDefaultCancelAction()) };
   }


   /**
    * initialize after available context is bound
    */
   public void maInitialize() {
       // The UI is built before initForm so the table already exists.
       initUI();
       initForm();
   }

   protected void maCleanup() {
       if (m_table != null) {
           m_table.cleanup();
       }
   }    
    
 protected void initUI() {
       // Any exception while building the panels is reported at console level 4 instead of being
       // thrown, which can leave the dialog partly built.
       try {   
           JPanel mainPanel = new JPanel(new BorderLayout( 0, 0));
           mainPanel.add( makeMainPanel(), BorderLayout.CENTER);
           mainPanel.add( makePropertyPanel(), BorderLayout.SOUTH);
           

           getContentPane().add(mainPanel);   
           // The button stays disabled until the Topic row is selected.
           enableTBButton(false);
       }
       catch (Exception e) {
           // 4 is the error message level
           MgmtConsole.getMgmtConsole().notifyMessage(4, 
                   "Unable to initialize property sheet.", e, true);
       }
   }


    protected void initForm() { 
    }
    
   private void enableTBButton( boolean enabled)
   {
      if(m_btnTopicProperties != null)
      {
         m_btnTopicProperties.setEnabled( enabled);
      }
   }    

   /**
    * Appends a label/value row, showing any String value that starts with "-1" as "Unlimited"; for
    * example, "-1" becomes "Unlimited" and "5" stays "5".
    */
   private void insertRow( String feature, Object value) {
       // turn -1 (sentinel for unlimited) to string
        if (value != null) {
           if (value instanceof String) {
               String strValue = (String)value;
               if (strValue.startsWith("-1")) { 
                   value = "Unlimited";
               }
            }
        }
        // Inserting at the current row count appends, so rows keep the order of the insertRow
        // calls.
        int rowCount = m_table.getRowCount();
        ((IModelTableModel)m_table.getModel()).insertRow(new ProductEntry(feature, value), rowCount);
   }

   protected JPanel makePropertyPanel() {
      JPanel propertyPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
      
      // create details button for topic name
      m_btnTopicProperties = new JButton("Details");
      propertyPanel.add(m_btnTopicProperties);
      m_btnTopicProperties.addActionListener(new ActionListener()
      {
         public void actionPerformed( ActionEvent e)
         {  
            try
            {
               // Reads row 1, column 1, the value cell of the second row, which makeMainPanel
               // fills with the topic name. An empty name leaves topic null, so the helper dialog
               // opens with no topic.
               String topicName = m_table.getModel().getValueAt( 1, 1).toString();
               Topic topic = null;
               if( topicName.length() > 0)
               {
                  // If createTopic throws JMSException, the catch below ends the action without
                  // opening the dialog.
                  topic = DestinationFactory.createTopic( topicName);
               }
               
               JMultiTopicHelperDialog dialog = new JMultiTopicHelperDialog( JDSPropertyDialog.this, true, topic, 0);
               dialog.pack();
               dialog.setResizable( false);
               dialog.setVisible( true);   
            }
            catch( JMSException jmsEx)
            {
            }
         }
      });
      
      return propertyPanel;
   }


   protected JPanel makeMainPanel() {
        JPartitionPanel mainPanel = new JPartitionPanel(false, "r", null);
        TableColumn [] cols = new TableColumn[] { new DSNameTableColumn( 0, "Property", 50),
                                                  new DSValueTableColumn(1, "Value", 50) 
                                                };
        m_table = new JRowTable(cols, this.getClass().getName());
        // The preferred viewport is as wide as both columns' preferred widths together and twelve
        // rows high.
        m_table.setPreferredScrollableViewportSize(
                new Dimension( cols[0].getPreferredWidth() + cols[1].getPreferredWidth(),
                               12*m_table.getRowHeight()));
        // Sorting is off so rows stay in insertion order, which the Details button's row-1 lookup
        // depends on.
        m_table.setSortable(false);     
        
        m_table.getSelectionModel();
        m_table.getSelectionModel().addListSelectionListener( new ListSelectionListener() 
         {    
            public void valueChanged(ListSelectionEvent e) {
                ListSelectionModel lsm = (ListSelectionModel)e.getSource();
                // Events arriving while the table is empty or nothing is selected are ignored, so
                // the button keeps its previous state.
                if (!(m_table.getRowCount() == 0 || lsm.isSelectionEmpty())) {
                    int minIndex = lsm.getMinSelectionIndex();
                     enableTBButton(minIndex == 1);
                }
            }
        });

        insertRow( "Subscription Name", m_data.getSubscriptionName());
        insertRow( "Topic", m_data.getTopicName());
        insertRow( "Client ID", m_data.getClientID());
        // A count or size below zero shows as "Calculating"; for example, -1 gives "Calculating"
        // and 42 gives "42".
        insertRow( "Count", formatMessageCount(m_data.getMessageCount()));
        insertRow( "Size", formatMessageSize(m_data.getMessageSize()));        
        insertRow( "Last Connected", formatTime(m_data.getLastConnectedTime()));        
        String selector = m_data.getSelector();
        insertRow( "Selector", selector);
        // Adds the at-broker row only when a selector exists, giving eight rows instead of seven.
        if (selector != null) {
            insertRow( "Selector Applied At Broker", m_data.isSelectorAtBroker() ? "Yes" : "No");     

        }
        mainPanel.add(new ExtendedJScrollPane(m_table));
        return mainPanel;
   }    
    
   /**
    * Uses the same rule as message size.
    */
   private String formatMessageCount(long l) {
        return formatMessageSize(l);
    }
   
   private String formatMessageSize(long l) {
        return l > -1 ? Long.toString(l) : "Calculating";
    }    
   
   /**
    * Any time other than -1 is boxed and formatted by Helper.getDateTimeString.
    */
   private String formatTime(long time) {
		// -1 means the subscriber is currently connected
		return time == -1L ? "Connected" :
			 Helper.getDateTimeString(new Long(time));
	}
   
   /**
    * Builds the key "runtime.<key>.label"; for example, "topic" becomes "runtime.topic.label".
    */
   private String getResourceLabel(String key) {
       return ResourceManager.getString(this.getClass(), "runtime." +key + ".label");
   }
}
