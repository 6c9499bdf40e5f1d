/*
 * Paints a 990-character line into an 8000-pixel image with only the 3100 to 3500 band clipped,
 * then counts non-white pixels in that band's top 20 rows.
 */
package torbevan.jedit.logger;

import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class LoggerPaneTest {
    @Test
    public void aLinePaintsPastThreeThousandPixelsWhenOnlyThatPartIsRedrawn() {
        LoggerPane pane = new LoggerPane();
        StringBuffer line = new StringBuffer();
        for(int i = 0; i < 990; i++) line.append('a');
        pane.getDocument().append(line.toString());
        pane.setSize(8000, 100);
        BufferedImage image = new BufferedImage(8000, 100, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        // Only this band is redrawn, so text must be drawn for clipped regions far along the line.
        g.setClip(3100, 0, 400, 100);
        pane.paintComponent(g);
        int painted = 0;
        for(int x = 3100; x < 3500; x++)
            for(int y = 0; y < 20; y++)
                if(image.getRGB(x, y) != Color.WHITE.getRGB()) painted++;
        assertTrue("text pixels past 3100", painted > 0);
    }
}
