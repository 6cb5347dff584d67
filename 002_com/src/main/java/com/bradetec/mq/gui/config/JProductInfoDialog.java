package com.bradetec.mq.gui.config;

import com.bradetec.ma.gui.util.JMADialog;
import com.bradetec.ma.gui.util.JPartitionPanel;
import com.bradetec.mq.common.license.ProductDecoder;

import java.awt.BorderLayout;
import java.awt.Window;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Shows what a broker's control number decodes to (product, serial number and the features with
 * their values) and lets the evaluation mode of the broker be set.
 */
public class JProductInfoDialog extends JMADialog
{
    /**
     * Read by isEvalMode after the dialog closes. Its state is the only value the dialog gives
     * back.
     */
    private final JCheckBox m_evalMode = new JCheckBox("Evaluation Mode");

    /**
     * @param owner the broker's property sheet
     * @param decoder the decoded control number
     * @param evalMode the broker's evaluation mode setting (null if not set)
     */
    public JProductInfoDialog(Window owner, ProductDecoder decoder, Boolean evalMode)
    {
        super(owner, "broker.productinfo");

        JPartitionPanel product = new JPartitionPanel("Product");
        product.addRow("Product", new JLabel(decoder.getProductName()));
        product.addRow("Version", new JLabel(decoder.getVersion()));
        product.addRow("Serial Number", new JLabel(Integer.toString(decoder.getSerialNumber())));

        // One row per feature, in getFeatureList order, with its value from getFeatureValue.
        String[] features = decoder.getFeatureList();
        DefaultTableModel model = new DefaultTableModel(new Object[] { "Feature", "Value" }, 0)
        {
            // Cells are read-only; only the evaluation mode can be changed.
            public boolean isCellEditable(int row, int column)
            {
                return false;
            }
        };
        for (int i = 0; i < features.length; i++)
            model.addRow(new Object[] { features[i], decoder.getFeatureValue(features[i]) });
        JTable table = new JTable(model);

        // An explicit setting wins. With null, the box starts at the decoder's evaluation mode.
        m_evalMode.setSelected(evalMode != null ? evalMode.booleanValue() : decoder.isEvaluationMode());

        getContentPane().setLayout(new BorderLayout(5, 5));
        getContentPane().add(product, BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
        JPartitionPanel bottom = new JPartitionPanel(true, "p,p", null);
        bottom.add(m_evalMode);
        bottom.add(getButtonPanel());
        getContentPane().add(bottom, BorderLayout.SOUTH);
        // pack runs only after all content is added, so the size fits it. Then the dialog is
        // placed relative to the owner.
        pack();
        setLocationRelativeTo(owner);
    }

    /**
     * The evaluation mode as chosen in the dialog.
     */
    public Boolean isEvalMode()
    {
        // Never null, even when the dialog was opened with null, so an unset mode comes back as an
        // explicit true or false.
        return Boolean.valueOf(m_evalMode.isSelected());
    }
}
