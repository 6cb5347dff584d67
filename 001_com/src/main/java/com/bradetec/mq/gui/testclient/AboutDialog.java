/*
 * Builds and shows a modal, fixed-size about dialog. The constructor puts a single "About" tab in
 * the centre, holding an image and the product and rights labels, and a Close button panel below
 * it. It then sizes the window and shows it. Because the dialog is modal, the constructor does not
 * return until Close hides and disposes the window.
 */
package com.bradetec.mq.gui.testclient;

import com.bradetec.ma.gui.util.JPartitionPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;

import progress.message.zclient.SessionConfig;

final class AboutDialog extends JDialog {

	/**
	 * Built once when the class loads, from the prAccessor lookup plus the release constant.
	 */
	private static final String PRODUCT =
		prAccessor.getString("JMS Test Client") + " " + SessionConfig.RELEASE;
	private static final String COPYRIGHT =
		prAccessor.getString("(c) 1999-2008, Progress Software Corporation.") + " " + prAccessor.getString("All rights reserved.");


	AboutDialog(final JFrame frame) {
		super(
			frame,
			" " + prAccessor.getString("About JMS Test Client"),
			true);
		setResizable(false);
		setLocationRelativeTo(frame);

		/* Layout */
		JTabbedPane tp = new JTabbedPane();
		tp.add(makeAboutPanel(), "About");
		getContentPane().add(tp, BorderLayout.CENTER);
		getContentPane().add(makeButtonPanel(), BorderLayout.SOUTH);

		//Size and show
		Dimension d = getPreferredSize();
		// Creating the native peer first lets getInsets report the real window border, which is
		// then added to the preferred size.
		addNotify();
		Insets i = getInsets();
		d.width += i.left + i.right;
		d.height += i.top + i.bottom;
		setSize(d);
		// Blocks here until the dialog is closed.
		setVisible(true);
	}

	/**
	 * Creates the about panel
	 * @return JPanel
	 */
	private JPanel makeAboutPanel() {
		//Layout
		JPanel p = new JPartitionPanel(false, "r", null, 0, 10, 10);
		p.setBackground(Color.WHITE);
		p.add(new JLabel(Images.SONIC_IMAGE));
		p.add(new JLabel(PRODUCT, SwingConstants.CENTER));
		p.add(new JLabel(COPYRIGHT, SwingConstants.CENTER));
		return p;
	}

	/**
	 * Create and return the button panel
	 * @return JPanel
	 */
	private JPanel makeButtonPanel() {
		JPartitionPanel buttons = new JPartitionPanel(false, "r,p", null);
		JButton ok = new JButton("Close");
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// Hiding ends the modal wait in the constructor, and dispose releases the window's
				// native resources.
				setVisible(false);
				dispose();
			}
		});
		// This empty panel fills the first slot, so the Close button goes in the second.
		buttons.add(new JPanel());
		buttons.add(ok);
		return buttons;
	}

}
