// Stand-in for the management console's JMetricsPanel of configurations (outside code we do not have).
package com.bradetec.ma.gui.config;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JTextField;

import com.bradetec.ma.gui.propsheets.JPropSheetDialog;
import com.bradetec.ma.gui.util.JPartitionPanel;

import modelobjects.framework.IntToStringConverter;

/**
 * The Metrics tab of a component's configuration: how often its metrics are refreshed
 * (METRICS.REFRESH_INTERVAL, seconds) and how long they are collected over
 * (METRICS.COLLECTION_INTERVAL, minutes).
 */
public class JMetricsPanel extends JPanel
{
    public static final String REFRESH_INTERVAL = "METRICS.REFRESH_INTERVAL";
    public static final String COLLECTION_INTERVAL = "METRICS.COLLECTION_INTERVAL";

    private final JTextField m_refreshInterval = new JTextField(8);
    private final JTextField m_collectionInterval = new JTextField(8);

    public JMetricsPanel()
    {
        super(new BorderLayout());
    }

    /** Builds the fields. */
    public void initUI(JPropSheetDialog dialog)
    {
        JPartitionPanel p = new JPartitionPanel(false, "p,r", "Metrics");
        p.addRow("Refresh Interval", m_refreshInterval, "seconds");
        p.addRow("Collection Interval", m_collectionInterval, "minutes");
        add(p, BorderLayout.NORTH);
    }

    /** Binds the fields to the model of the dialog. */
    public void initForm(JPropSheetDialog dialog)
    {
        dialog.createJTextFieldAdapter(REFRESH_INTERVAL, m_refreshInterval, new IntToStringConverter());
        dialog.createJTextFieldAdapter(COLLECTION_INTERVAL, m_collectionInterval, new IntToStringConverter());
    }
}
