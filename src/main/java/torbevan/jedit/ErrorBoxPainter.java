package torbevan.jedit;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Rectangle2D;

import org.gjt.sp.jedit.EditPane;
import org.gjt.sp.jedit.textarea.TextAreaExtension;

/**
 * Extension for painting rectangles around errors.
 **/
public class ErrorBoxPainter extends TextAreaExtension {
    int errorLine;
    int errorColumn;
    // edit pane which is being painted
    EditPane editPane;
    // links back to model
    TorbeVanPlugin plugin;
    
    private int lineHeight;

    public void log(String msg) {
    }

    public ErrorBoxPainter(TorbeVanPlugin plugin, EditPane editPane) {
        this.plugin = plugin;
        this.editPane = editPane;
    }

    /**
     * Paints a range of lines.  This method and paintValidLine must
     * be called from the event dispatch thread.
     */
    public void paintScreenLineRange(Graphics2D gfx, int firstLine,
                                     int lastLine, int[] physicalLines,
                                     int[] start, int[] end, int y,
                                     int lineHeight) {
        
        // The location is looked up on every paint, so a reset or moved error shows on the next
        // repaint.
        Point errorPoint = plugin.getErrorLocation(editPane.getBuffer());
        // No error location set.  Don't do any painting
        if(errorPoint == null)
            return;

        // Point.x carries the column and Point.y the line.
        errorLine = errorPoint.y;
        errorColumn = errorPoint.x;
        
        // Stored here because paintValidLine does not receive the line height.
        this.lineHeight = lineHeight;
        super.paintScreenLineRange(gfx, firstLine, lastLine, physicalLines,
                                   start, end, y, lineHeight);
    }

    public void paintValidLine(Graphics2D gfx, int screenLine,
                               int physicalLine, int start, int end, int y) {
        // Only the physical line holding the error is drawn; every other line returns without
        // painting.
        if(physicalLine != errorLine)
            return;

        /*** Get the width of the rectangle ***/
        // Get the single character at the error location; none at the buffer's end
        String charAtError = editPane.getBuffer().getText(start+errorColumn,
            Math.min(1, editPane.getBuffer().getLength()-(start+errorColumn)));
        // Get the font metrics
        Rectangle2D bounds = gfx.getFontMetrics().
            getStringBounds(charAtError, gfx);
        // Rounds to the nearest pixel: a width of 6.4 gives 6, and 6.5 gives 7.
        int charWidth = (int)(bounds.getWidth() + 0.5);
        // Characters with no visible width (such as end of line) get
        // a fixed width.
        if(charWidth < 2)
            charWidth = 10;
            
        // Get the top left point of the error
        Point p = editPane.getTextArea().offsetToXY(physicalLine,
                                                    errorColumn);
        gfx.setColor(Color.RED);
        // Extend width and height by -1 to ensure edges are visible
        gfx.drawRect(p.x, p.y, charWidth-1, lineHeight-1);
    }
}
