/*
 * Label that shows the interpreter's state as a small icon next to a text message, acting as the
 * StatusListener the controller reports to. The icons are drawn once when the label is created,
 * each on a 15 by 15 transparent image: a red dot for busy, a green dot for idle, and a red
 * question mark for errors. statusChanged chooses only between the busy and idle icons; the error
 * icon is available to callers of setStatusMessage.
 */
package torbevan.jedit;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

import torbevan.StatusListener;

public class StatusPanel
    extends JLabel
    implements StatusListener
{
    /**
     * Field initialisers run before the constructor body, so the icons exist when the constructor
     * shows the idle state.
     */
    public Icon busyIcon = makeIconFromColor(15, 9, Color.RED);
    public Icon idleIcon = makeIconFromColor(15, 9, Color.GREEN);
    public Icon errorIcon = makeErrorIcon(15);

    /**
     * Draws a filled circle of diameter o_size centred in a size by size image, with a black
     * outline.
     */
    Icon makeIconFromColor( int size, int o_size, Color c )
    {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_4BYTE_ABGR);
        Graphics2D g = (Graphics2D)img.getGraphics();

        RenderingHints renderHints = new RenderingHints(
                RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        renderHints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.addRenderingHints(renderHints);

        g.setColor(c);
        // Example: size 15 and o_size 9 give offset 3; drawOval covers width plus one pixels, so
        // the width o_size-1 = 8 spans pixels 3 to 11, a 9-pixel circle centred in the image.
        int offset = (size - o_size) / 2;
        g.fillOval(offset, offset, o_size-1, o_size-1);

        // The outline is drawn after the fill so it stays visible on top of it.
        g.setColor(Color.BLACK);
        g.drawOval(offset, offset, o_size-1, o_size-1);

        return new ImageIcon(img);
    }

    /**
     * Draws a red question mark centred in a size by size transparent image.
     */
    Icon makeErrorIcon( int size )
    {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_4BYTE_ABGR);
        Graphics2D g = (Graphics2D)img.getGraphics();

        RenderingHints renderHints = new RenderingHints(
                RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        renderHints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.addRenderingHints(renderHints);

        g.setColor(Color.RED);

        String st = "?";

        FontMetrics fm = g.getFontMetrics();
        Rectangle2D b = fm.getStringBounds(st, g);
        // Centres "?" from its measured width and height. The y value is used as the text
        // baseline, so the ascent is added to the top of the text.
        int x = (int)(size-b.getWidth()) / 2;
        int y = (int)(size-b.getHeight()) / 2 + fm.getAscent();

        g.drawString(st, x, y);

        return new ImageIcon(img);
    }

    public void setStatusBusy()
    {
        setStatusMessage(busyIcon, "Busy...");
    }

    /**
     * Used by every other setter here, so icon and text always change together.
     */
    public void setStatusMessage(Icon icon, String text)
    {
        setIcon(icon);
        setText(text);
    }
    
    public StatusPanel()
    {
        setStatusMessage(idleIcon, "Jython Interpreter");
    }

    public void statusChanged( boolean isBusy, String msg )
    {
        // Busy gives the red icon, anything else the green one; the message always replaces the
        // text.
        Icon icon = isBusy ? busyIcon : idleIcon;
        setStatusMessage( icon, msg);
    }
}
