/*
 * Configuration dialog that hosts a JRSAPanel at a fixed size, passing the constructor flags
 * through to the panel. initUI adds the built panel to the dialog and initForm fills it, so initUI
 * has to run first.
 */
package com.bradetec.mq.gui.config.acceptors;

import com.bradetec.ma.gui.config.propsheets.JConfigDialog;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.mx.config.IAttributeDescription;

import java.awt.Dimension;

public class JRSADialog extends JConfigDialog
{
    JRSAPanel rsaPanel;
    
    public JRSADialog(JConfigDialog parent, IAttributeDescription attrDesc, boolean exposeRecommendedButton,boolean exposeEnableFIPSCheckBox,ConfigBeanModel configBeanModel)
    {
        super(parent, "rsa.params", attrDesc);
        
        rsaPanel = new JRSAPanel(this, exposeRecommendedButton ,exposeEnableFIPSCheckBox);
    }
    
    /**
     * A fixed 350 by 350 size is reported regardless of the panel contents.
     */
    public Dimension getPreferredSize ()
    {
        return new Dimension (350, 350);
    }
    
    protected void initUI() throws Exception
    {
        
        rsaPanel.initUI();
        add(rsaPanel);
    }
    
    protected void initForm() throws Exception  
    {
        
        rsaPanel.initForm();
    }
}
