/*
 * Draws a blue bar in the gutter beside each line of the partition that holds the caret. The
 * constructor subscribes to caret moves on the pane's text area, and both caretUpdate and
 * partitionChanged call setCurrentPartition. That method looks up the plugin's partition list for
 * the pane's buffer and caches the partition at the caret line. paintValidLine then tests each
 * painted physical line against that cached partition.
 */
package torbevan.jedit;

import java.awt.Color;
import java.awt.Graphics2D;

import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

import org.gjt.sp.jedit.Buffer;
import org.gjt.sp.jedit.EditPane;
import org.gjt.sp.jedit.textarea.JEditTextArea;
import org.gjt.sp.jedit.textarea.TextAreaExtension;

import torbevan.Partition;
import torbevan.PartitionChangeListener;
import torbevan.PartitionList;

/**
 * Extension for painting partitions in the gutter area.
 **/
public class GutterPartitionPainter extends TextAreaExtension
    implements CaretListener, PartitionChangeListener {

    int currentLine = 0;
    Partition currentPartition = null;
    // edit pane which is being painted
    EditPane editPane;
    // links back to model
    TorbeVanPlugin plugin;
    private int lineHeight;

    public void log(String msg) {
    }

    public GutterPartitionPainter(TorbeVanPlugin plugin,
                                  EditPane editPane) {
        this.plugin = plugin;
        this.editPane = editPane;
        editPane.getTextArea().addCaretListener(this);
    }

    /**
     * Update the current partition when the caret changes lines.
     **/
    public void caretUpdate(CaretEvent e) {
        JEditTextArea textArea = (JEditTextArea)e.getSource();
        int line = textArea.getCaretLine();
        if(line != currentLine) {
            currentLine = line;
            if(setCurrentPartition())
                textArea.getGutter().repaint();
        }
    }
    
    /**
     * Returns true when the gutter should repaint. It also returns true, without touching the
     * cache, when there is no buffer or no partition list; it returns false only if the partition
     * found is the cached object itself.
     */
    public boolean setCurrentPartition() {
        int cursorLine = editPane.getTextArea().getCaretLine();
        Buffer b = editPane.getBuffer();
        if(b == null) {return true;}
        PartitionList pl = plugin.getPartitions(b);
        if(pl == null) { return true;}
        Partition p = pl.getPartition(cursorLine);
        // Compares by reference, so an equal but new Partition object still counts as a change.
        if(p != currentPartition){
            currentPartition = p;
            return true;
        }
        return false;
    }

    public void partitionChanged(PartitionList newList) {
        setCurrentPartition();
        // Repaints whatever setCurrentPartition returns, since the new list may move the bar even
        // for the same caret line.
        editPane.getTextArea().getGutter().repaint();
    }

    /**
     * Paints a range of lines.  This method
     * must be called from the event dispatch thread.
     */
    public void paintScreenLineRange(Graphics2D gfx, int firstLine,
                                     int lastLine, int[] physicalLines,
                                     int[] start, int[] end, int y,
                                     int lineHeight) {
        // Saved here because paintValidLine gets no line height; the superclass call below then
        // paints each visible line.
        this.lineHeight = lineHeight;

        super.paintScreenLineRange(gfx, firstLine, lastLine, physicalLines,
                                   start, end, y, lineHeight);
    }

    public void paintValidLine(Graphics2D gfx, int screenLine,
                               int physicalLine, int start, int end, int y) {
            
        if(currentPartition != null &&
           currentPartition.contains(physicalLine)) {
            gfx.setColor(Color.BLUE);
            // The bar is 3 pixels wide at the gutter's left edge and fills the line's full height.
            gfx.fillRect(0, y, 3, lineHeight);
        }
    }
}
