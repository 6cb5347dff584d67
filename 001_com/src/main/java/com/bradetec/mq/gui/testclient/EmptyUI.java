/*
 * Placeholder panel that paints a double horizontal line near the bottom and a double vertical
 * line at three quarters of the width, with a bold label drawn left of the vertical line. Text
 * metrics are kept in static fields, measured on the first paint and then shared by all instances.
 */
package com.bradetec.mq.gui.testclient;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JPanel;

class EmptyUI extends JPanel {
	private static final Font largeFontBold = new Font("Helvetica", Font.BOLD, 26);

	private static final String SONIC_STR = "Sonic Software";
	/**
	 * Shared by every instance; ySonicMQ of 0 means the metrics have not been measured yet.
	 */
	private static int textWidth, ySonicMQ;

	private Rectangle bounds = new Rectangle();

	EmptyUI() {
		JPanel emptyPanel = new JPanel();

		setLayout(new BorderLayout());
		setMinimumSize(StaticConstants.MIN_UI_DIMENSIONS);

		add(emptyPanel, BorderLayout.CENTER);
	}

	public void paint(Graphics g) {
		getBounds(bounds);

		if (getBackground().equals(Color.white)) {
			g.setColor(Color.gray);
		} else {
			g.setColor(Color.white);
		}

		// With a 800 by 400 panel and ySonicMQ of 60, the horizontal line is drawn at y=310 and
		// the vertical line at x=600 from y=10 to y=360, and the text baseline is y=355, ending 5
		// pixels left of the line.
		if (ySonicMQ == 0) {
			calculateTextSizes(g);
		}

		int hLine1X = (int) (bounds.width * 0.75);
		int hLine1Y = bounds.height - 30 - ySonicMQ;
		g.drawLine(10, hLine1Y, bounds.width - 20, hLine1Y);
		g.drawLine(10, hLine1Y + 1, bounds.width - 20, hLine1Y + 1);

		int vLine2Y = hLine1Y + (ySonicMQ - 10);
		g.drawLine(hLine1X, 10, hLine1X, vLine2Y);
		g.drawLine(hLine1X + 1, 10, hLine1X + 1, vLine2Y);

		int textX = hLine1X - textWidth - 5;

		g.setFont(largeFontBold);
		g.drawString(SONIC_STR, textX, vLine2Y - 5);
	}

	private void calculateTextSizes(Graphics g) {
		FontMetrics fm = g.getFontMetrics(largeFontBold);

		int width = fm.stringWidth(SONIC_STR);
		// Twice the font's maximum line height, which reserves room for the text between the
		// bottom of the vertical line and the horizontal line.
		int line0Y = (fm.getMaxAscent() + fm.getMaxDescent()) * 2;

		textWidth = width;
		ySonicMQ = line0Y;
	}

}
