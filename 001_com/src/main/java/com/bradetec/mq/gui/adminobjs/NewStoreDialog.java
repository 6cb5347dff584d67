/*
 * Dialog with a single Name text field, shown inside a titled partition panel, that collects a
 * store name. The OK action copies the field's text into storeName and then delegates to the
 * dialog's default OK action. Cancel uses the default cancel action and never touches storeName,
 * so callers read getStoreName() once the dialog has been closed.
 */
package com.bradetec.mq.gui.adminobjs;

import com.bradetec.ma.gui.util.BasicGuiAction;
import com.bradetec.ma.gui.util.JMADialog;
import com.bradetec.ma.gui.util.JMAFrame;
import com.bradetec.ma.gui.util.JPartitionPanel;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JTextField;

/**
 * Dialog asking for the name of a new store.
 */
public class NewStoreDialog extends JMADialog
{
    /**
     * Stays the empty string unless OK is pressed; pressing OK with an empty field also yields the
     * empty string.
     */
    private String storeName = "";
    protected JTextField nameTxtField = new JTextField();

    public NewStoreDialog(JMAFrame parent, String name)
    {
        super(parent, name);
    }

    /* (non-Javadoc)
     * @see com.bradetec.ma.gui.util.JMADialog#maInitialize()
     */
    protected void maInitialize()
    {
        JPartitionPanel gridPanel = new JPartitionPanel("Sub-Context");

        nameTxtField.setFocusable(true);
        gridPanel.addRow("Name", nameTxtField);
        
        getContentPane().add( JPartitionPanel.wrap(gridPanel) );
    }

    /* (non-Javadoc)
     * @see com.bradetec.ma.gui.util.JMADialog#maCleanup()
     */
    protected void maCleanup()
    {
    }


    /**
     * 
     * Returns the name of a new store.
     */
    public String getStoreName()
    {
        return storeName;
    }

    /**
     * 
     * Used when the user clicks the OK button
     * in response to the dialog.
     */
    class OKAction extends BasicGuiAction
    {
        public OKAction()
        {
            super("dialog.ok", NewStoreDialog.this.getDefaultOKAction());
        }

        public void actionPerformed(ActionEvent evt)
        {
            // The text is captured before delegating to the default OK action, so storeName is
            // already set when that action runs.
            storeName = nameTxtField.getText();
            super.actionPerformed(evt);
        }
    }

    public Action[] getButtonActions()
    {
        // OK is listed before Cancel, and a fresh OKAction is created on each call.
        List list = new ArrayList();
        list.add(new OKAction());
        list.add(getDefaultCancelAction());
        return (Action[]) (Action[]) list.toArray(new Action[list.size()]);
    }
    
    /*
     * (non-Javadoc)
     * @see java.awt.Window#setVisible(boolean)
     */
    public void setVisible(boolean newState)
    {
       super.setVisible(newState);
    }
}
