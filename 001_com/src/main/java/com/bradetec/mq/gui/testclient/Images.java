package com.bradetec.mq.gui.testclient;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

/**
 * The icons of the test client: the window icon, the product image of the about box, and the
 * first / next / last buttons of the queue browser (with grey variants for disabled buttons).
 * They are drawn, so the client needs no image files.
 */
final class Images
{
    /**
     * These colors must stay declared above the icons. Static fields initialise in text order, so
     * declared below, they would reach arrows as null.
     */
    private static final Color ENABLED = new Color(0, 70, 140);
    private static final Color DISABLED = new Color(160, 160, 160);

    static final ImageIcon EXPLORER_ICON = explorerIcon();
    static final ImageIcon SONIC_IMAGE = productImage();
    static final ImageIcon FIRST_IMAGE = arrows(ENABLED, true, true);
    static final ImageIcon NEXT_IMAGE = arrows(ENABLED, false, false);
    static final ImageIcon LAST_IMAGE = arrows(ENABLED, false, true);
    static final ImageIcon DISABLED_NEXT_IMAGE = arrows(DISABLED, false, false);
    static final ImageIcon DISABLED_LAST_IMAGE = arrows(DISABLED, false, true);

    private Images()
    {
    }

    private static Graphics2D graphics(BufferedImage image)
    {
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        return g;
    }

    /**
     * A triangle pointing left (first) or right (next, last), with a bar for first and last.
     */
    private static ImageIcon arrows(Color color, boolean left, boolean bar)
    {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = graphics(image);
        g.setColor(color);
        // Both triangles span y 3 to 13 with the point at mid-height, y 8. The left one points to
        // x 5, the right one to x 11.
        Polygon triangle = left ? new Polygon(new int[] { 12, 12, 5 }, new int[] { 3, 13, 8 }, 3)
                                : new Polygon(new int[] { 4, 4, 11 }, new int[] { 3, 13, 8 }, 3);
        g.fillPolygon(triangle);
        // The bar is 2 by 11 pixels, at x 3 to 4 just past the left point, or at x 11 to 12 on the
        // right point.
        if (bar)
            g.fillRect(left ? 3 : 11, 3, 2, 11);
        g.dispose();
        return new ImageIcon(image);
    }

    /**
     * Two overlapping envelopes: messages.
     */
    private static ImageIcon explorerIcon()
    {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = graphics(image);
        for (int i = 0; i < 2; i++)
        {
            // The second envelope sits 4 pixels right and down: (1,2), then (5,6). drawRect covers
            // width + 1 by height + 1 pixels, so it reaches (15,14), still inside 16 by 16.
            int x = 1 + i * 4, y = 2 + i * 4;
            // White fill first, so the front envelope hides the back one's outline where they
            // overlap.
            g.setColor(Color.WHITE);
            g.fillRect(x, y, 10, 7);
            g.setColor(ENABLED);
            g.drawRect(x, y, 10, 7);
            // The flap runs from both top corners to the middle, 4 pixels down.
            g.drawLine(x, y, x + 5, y + 4);
            g.drawLine(x + 10, y, x + 5, y + 4);
        }
        g.dispose();
        return new ImageIcon(image);
    }

    /**
     * The image beside the about text: the window icon drawn large.
     */
    private static ImageIcon productImage()
    {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = graphics(image);
        // A fresh 16 by 16 icon, scaled four times to fill 64 by 64.
        g.drawImage(explorerIcon().getImage(), 0, 0, 64, 64, null);
        g.dispose();
        return new ImageIcon(image);
    }
}
