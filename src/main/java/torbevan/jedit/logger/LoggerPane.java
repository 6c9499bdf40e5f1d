/*
 * Swing component that paints a LoggerDocument as monospaced rows, lets the mouse select a range
 * of characters, and copies that range to the system clipboard. The selection is a half-open range
 * of document offsets. paintLine cuts each interval into the parts before, inside and after it,
 * and draws the inside part with selectedStyle. Font metrics are measured in paintComponent and
 * reused for hit testing, sizing and scrolling. The pane listens to its document: added rows
 * trigger revalidate, and changed rows are scrolled into view and repainted.
 */
package torbevan.jedit.logger;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

public class LoggerPane extends JComponent implements LoggerChangeListener {
	/**
	 * Replaced through setDocument, which also moves the listener registration.
	 */
	protected LoggerDocument doc = new LoggerDocument();

	protected List getLines() {
		return doc.getLines();
	}

	public LoggerDocument getDocument() {
		return doc;
	}

	/**
	 * Frozen interval whose text no longer changes.
	 */
	protected static class ConstStyledInterval extends StyledInterval {
		String text;

		public String getText() {
			return text;
		}
	}

	/**
	 * Tail interval that append writes into; getText returns the buffer's contents at the time of
	 * the call.
	 */
	protected static class MutableStyledInterval extends StyledInterval {
		StringBuffer buffer;

		public String getText() {
			return buffer.toString();
		}

		public MutableStyledInterval(Style s) {
			setStyle(s);
			buffer = new StringBuffer();
		}

		/**
		 * Snapshots the text, while the Style reference is shared rather than copied.
		 */
		public ConstStyledInterval toConst() {
			ConstStyledInterval c = new ConstStyledInterval();
			c.style = style;
			c.text = getText();
			return c;
		}

	}

	/**
	 * Start is inclusive and stop exclusive; equal values select nothing.
	 */
	protected int selectionStart = 0;

	protected int selectionStop = 0;

	/**
	 * Assigned only in paintComponent, so both stay 0 until the first paint.
	 */
	protected int lineHeight;
	protected int charWidth;

	Font font;

	protected Style selectedStyle;

	/**
	 * Distance from the top of a row to the text baseline, also set in paintComponent.
	 */
	int fontAscent;

	Rectangle getLineBounds(int line) {

		// Row position comes from the index alone; width spans the whole pane.
		return new Rectangle(0, lineHeight * line, getWidth(), lineHeight);
	}

	public Dimension getMaximumSize() {
		return null;
	}

	public Dimension getMinimumSize() {

		return getPreferredSize();
	}

	/**
	 * Width comes from the longest row in characters, with a tab counted as one; height comes from
	 * the row count.
	 */
	public Dimension getPreferredSize() {
		int longestLine = doc.getLongestLine();
		return new Dimension(longestLine * charWidth, getLines().size()
				* lineHeight);
	}

	/**
	 * Writes the parts of text before, inside and after the selection into blocks[0..2], where
	 * text starts at document offset. Example: offset 10, text "abcde" and selection 12 to 20 give
	 * "ab", "cde" and "".
	 */
	protected void splitIntervalIntoSelection(int offset, String text,
			String[] blocks) {
		int start = offset;
		int stop = offset + text.length();

		int overlapStart = start > selectionStart ? start : selectionStart;
		int overlapStop = stop < selectionStop ? stop : selectionStop;
		// Ranges that only touch give overlapStop equal to overlapStart and fall through, leaving
		// the middle part empty.
		if (overlapStop < overlapStart) {
			// no overlap
			blocks[0] = text;
			blocks[1] = "";
			blocks[2] = "";
			return;
		}
		blocks[0] = text.substring(0, overlapStart - start);
		blocks[1] = text.substring(overlapStart - start, overlapStop - start);
		blocks[2] = text.substring(overlapStop - start);
	}

	/**
	 * Fills the background under characters start to stop, then draws them with the baseline at y
	 * plus fontAscent.
	 */
	protected void drawWithStyle(Graphics g, Style s, int col, int y,
			String str, int start, int stop) {
		int x = col * charWidth;
		drawBackground(g, s, col, y, (stop - start) * charWidth);
		g.setColor(s.getColor());
		g.drawString(str.substring(start, stop), x, y + fontAscent);
	}

	public void drawBackground(Graphics g, Style s, int col, int y, int width) {
		int x = col * charWidth;
		g.setColor(s.getBackgroundColor());
		g.fillRect(x, y, width, lineHeight);
	}

	public static int TAB_WIDTH = 8;

	/**
	 * Draws str from column col, cutting it at tabs; a tab draws no glyph, only background up to
	 * the next tab stop. Returns the column after the text, so the next piece starts there.
	 * Example: a tab at column 3 moves to ((3+1+8)/8)*8 = 8.
	 */
	protected int drawWithStyle(Graphics g, Style s, int col, int y, String str) {
		int start = 0;
		int stop = 0;
		while (stop < str.length()) {
			char c = str.charAt(stop);
			if (c == '\t') {
				drawWithStyle(g, s, col, y, str, start, stop);
				col += stop - start;
				int nextCol = ((col + 1 + TAB_WIDTH) / TAB_WIDTH) * TAB_WIDTH;
				drawBackground(g, s, col, y, (nextCol - col) * charWidth);
				col = nextCol;
				start = stop + 1;
			}
			stop++;
		}
		// Draws the run after the last tab, or the whole string if it has none.
		drawWithStyle(g, s, col, y, str, start, str.length());

		col += str.length() - start;
		return col;
	}

	/**
	 * Draws one row's intervals left to right; x counts columns, not pixels.
	 */
	protected void paintLine(Graphics g, int y, Line l) {
		int x = 0;
		int offset = l.offset;
		Iterator ivIt = l.intervals.iterator();
		String[] strBlocks = new String[3];
		while (ivIt.hasNext()) {
			StyledInterval si = (StyledInterval) ivIt.next();
			Style s = si.getStyle();
			splitIntervalIntoSelection(offset, si.getText(), strBlocks);
			String beforeSelection = strBlocks[0];
			String inSelection = strBlocks[1];
			String afterSelection = strBlocks[2];

			if (beforeSelection.length() > 0) {
				x = drawWithStyle(g, s, x, y, beforeSelection);
			}
			if (inSelection.length() > 0) {
				x = drawWithStyle(g, selectedStyle, x, y, inSelection);
			}
			if (afterSelection.length() > 0) {
				x = drawWithStyle(g, s, x, y, afterSelection);
			}
			offset += si.getText().length();
		}
		// offset is now just past the row's text; if the selection still covers it, the rest of
		// the row is filled with the selection background.
		if (selectionStart <= offset && selectionStop > offset) {
			/* partially selected newline */
			drawBackground(g, selectedStyle, x, y, 10000 * charWidth);
		}
	}

	protected Line getLine(int i) {
		return doc.getLine(i);
	}

	/**
	 * Concatenates interval texts in order, so index i matches offset l.offset + i.
	 */
	protected String getAsSingleString(Line l) {
		StringBuffer sb = new StringBuffer();
		for (Iterator it = l.intervals.iterator(); it.hasNext();) {
			StyledInterval element = (StyledInterval) it.next();
			sb.append(element.getText());
		}
		return sb.toString();
	}

	/**
	 * Negative coordinates clamp to 0, and rows below the last one give the end of the text.
	 * Within a row, the result is the first character whose right edge passes x, with tabs widened
	 * as in drawing. Example: with charWidth 6 and x 14, columns end at 6, 12 and 18, so the
	 * result is line.offset + 2.
	 */
	public int xyToOffset(int x, int y) {
		if( y < 0) y = 0;
		if( x < 0) x = 0;
		int lineIndex = y / lineHeight;
		if (lineIndex >= getLines().size()) {
			Line l = getLine(getLines().size() - 1);
			// 1 past end of line (offset of next line now)
			return l.offset + l.length;
		}
		Line line = getLine(lineIndex);
		int rowOffset = 0;
		String lineText = getAsSingleString(line);
		int curColumn = 0;
		// If x lies past the text, the loop ends at the row length, which gives the offset just
		// after it.
		while (rowOffset < lineText.length()) {
			char c = lineText.charAt(rowOffset);
			int delta = 1;
			if (c == '\t') {
				delta = ((curColumn + 1 + TAB_WIDTH) / TAB_WIDTH) * TAB_WIDTH
						- curColumn;
			}
			curColumn += delta;
			if (curColumn * charWidth > x)
				break;
			rowOffset++;
		}
		System.out.println("x,y: " + line.offset + " " + rowOffset);
		return line.offset + rowOffset;
	}

	public void paintComponent(Graphics g) {
		// Metrics are read again on every paint; all other geometry depends on these values.
		g.setFont(font);
		FontMetrics fm = g.getFontMetrics();
		lineHeight = fm.getHeight();
		fontAscent = fm.getAscent();
		/* take 'w' as typical width */
		charWidth = fm.getWidths()['w'];
		Rectangle clipBounds = g.getClipBounds();
		g.setColor(Color.WHITE);
		g.fillRect(clipBounds.x, clipBounds.y, clipBounds.width,
				clipBounds.height);
		int y = 0;
		Iterator it = getLines().iterator();
		int lineIndex = 0;
		while (it.hasNext()) {
			Line l = (Line) it.next();

			Rectangle lineBounds = getLineBounds(lineIndex);
			// Rows outside the clip are skipped but still advance y and lineIndex, so later rows
			// land in the right place.
			if (SwingUtilities.computeIntersection(clipBounds.x, clipBounds.y,
					clipBounds.width, clipBounds.height, lineBounds).height == 0) {
				lineIndex++;
				y += lineHeight;
				continue;
			}
			paintLine(g, y, l);

			lineIndex++;
			y += lineHeight;
		}
	}

	/**
	 * True between press and release; drags are ignored otherwise.
	 */
	boolean isSelecting = false;

	/**
	 * Anchor of the current drag, set on press and read by updateSelectionStop.
	 */
	Point mouseDownPoint = null;

	Action copyAction;

	public static final String COPY_ACTION = "copy";

	public LoggerPane() {
		setAutoscrolls(true);
		doc.addChangeListener(this);
		font = new Font("Monospaced", Font.PLAIN, 10);
		MouseInputAdapter mouseTracker = new MouseInputAdapter() {

			public void mouseDragged(MouseEvent e) {
				if (isSelecting == true) {
					Point mouseUpPosition = e.getPoint();
					updateSelectionStop(mouseUpPosition);
					int x = e.getX();
					int y = e.getY();
					if( x < 0) x = 0;
					if(y < 0) y = 0;
					 // Follows the pointer while dragging, with coordinates clamped at 0.
					 Rectangle r = new Rectangle(x, y, 1, 1);
					scrollRectToVisible(r);
					repaint();
				}
			}

			public void mousePressed(MouseEvent e) {
				mouseDownPoint = e.getPoint();
				isSelecting = true;
				// Focus is needed for the key bindings in the focused input map to fire.
				requestFocusInWindow();
			}

			// Orders the two offsets and adds 1 to the larger one, so the character under it is
			// included.
			protected void updateSelectionStop(Point mouseUpPosition) {
				int downOffset = xyToOffset(mouseDownPoint.x, mouseDownPoint.y);

				int dx = mouseDownPoint.x - mouseUpPosition.x;
				int dy = mouseDownPoint.y - mouseUpPosition.y;
				/*
				 * if selection is short, don't make any selection (user
				 * intention was to click)
				 */
				if (dx * dx + dy * dy <= 16) {
					// A squared distance of 16 or less counts as a click; dx 3 and dy 2 give 13,
					// which clears the selection.
					selectionStart = selectionStop = 0;
				} else {
					int upOffset = xyToOffset(mouseUpPosition.x,
							mouseUpPosition.y);
					if (upOffset < downOffset) {
						selectionStart = upOffset;
						selectionStop = downOffset + 1;
					} else {
						selectionStart = downOffset;
						selectionStop = upOffset + 1;
					}
				}
			}

			public void mouseReleased(MouseEvent e) {
				if (isSelecting == true) {
					isSelecting = false;
					Point mouseUpPosition = e.getPoint();
					updateSelectionStop(mouseUpPosition);
					repaint();
				}
			}

		};
		// Copies the selected text to the system clipboard and leaves the selection unchanged.
		copyAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				String text = getSelectionText();
				Clipboard clip = getClipboard();
				StringSelection stringSelection = new StringSelection(text);
				clip.setContents(stringSelection, stringSelection);
				System.out.println("copied \"" + text + "\"");
			}
		};

		getInputMap().put(KeyStroke.getKeyStroke("control C"), COPY_ACTION);
		getInputMap().put(KeyStroke.getKeyStroke("alt C"), COPY_ACTION);
		// Control X and Alt X map to the same copy action, so nothing is removed from the log.
		getInputMap().put(KeyStroke.getKeyStroke("control X"), COPY_ACTION);
		getInputMap().put(KeyStroke.getKeyStroke("alt X"), COPY_ACTION);
		getActionMap().put(COPY_ACTION, copyAction);

		addMouseListener(mouseTracker);
		addMouseMotionListener(mouseTracker);

		selectedStyle = new Style();
		selectedStyle.setBackgroundColor(Color.CYAN);
		selectedStyle.setColor(Color.BLACK);
	}

	public Clipboard getClipboard() {
		return getToolkit().getSystemClipboard();
	}

	public void setDocument(LoggerDocument doc) {
		// Unhooks from the old document first, so that document no longer scrolls or repaints this
		// pane.
		this.doc.removeChangeListener(this);
		this.doc = doc;
		doc.addChangeListener(this);
	}

	/**
	 * Appends the part of text inside both [aStart, aStop) and [bStart, bStop), where text spans
	 * the first range. Example: text at 10 to 15 and selection 12 to 20 append text.substring(2,
	 * 5).
	 */
	protected void appendOverlap(StringBuffer sb, int aStart, int aStop,
			String text, int bStart, int bStop) {
		int start = aStart > bStart ? aStart : bStart;
		int stop = aStop < bStop ? aStop : bStop;
		int strStart = start - aStart;
		int strStop = stop - aStart;
		if (strStart < strStop) {
			sb.append(text.substring(strStart, strStop));
		}
	}

	/**
	 * Walks every interval with a running offset from 0, the same numbering as Line.offset, and
	 * returns null when nothing overlaps.
	 */
	public String getSelectionText() {

		Iterator it = getLines().iterator();
		int offset = 0;
		StringBuffer sb = new StringBuffer();
		while (it.hasNext()) {
			Line l = (Line) it.next();
			Iterator ivIt = l.intervals.iterator();
			while (ivIt.hasNext()) {
				StyledInterval si = (StyledInterval) ivIt.next();
				String text = si.getText();
				appendOverlap(sb, offset, offset + text.length(), text,
						selectionStart, selectionStop);
				offset += text.length();
			}
		}
		if (sb.length() == 0)
			return null;
		return sb.toString();
	}

	/**
	 * Does not check order or repaint; a start at or after stop selects nothing in paintLine or
	 * getSelectionText.
	 */
	public void setSelection(int start, int stop) {
		selectionStart = start;
		selectionStop = stop;
	}

	public void clearSelection() {
		selectionStart = selectionStop = 0;
	}

	public Dimension getPreferredScrollableViewportSize() {
		return new Dimension(100, 100);
	}

	public int getScrollableUnitIncrement(Rectangle visibleRect,
			int orientation, int direction) {
		if (orientation == SwingConstants.VERTICAL)
			return lineHeight;
		return charWidth;
	}

	/**
	 * Rounds the visible size down to whole rows or columns; a height of 100 with lineHeight 13
	 * gives 91.
	 */
	public int getScrollableBlockIncrement(Rectangle visibleRect,
			int orientation, int direction) {
		if (orientation == SwingConstants.VERTICAL)
			return (visibleRect.height / lineHeight) * lineHeight;
		return (visibleRect.width / charWidth) * charWidth;
	}

	public boolean getScrollableTracksViewportWidth() {
		return true;
	}

	public boolean getScrollableTracksViewportHeight() {
		return true;
	}

	public void lineAdded() {
		revalidate();
	}

	/**
	 * Repaints the whole pane when rows were added, and only the changed row otherwise.
	 */
	public void lineChanged(int lineIndex, boolean fullRepaint) {
		scrollRectToVisible(new Rectangle(0, lineHeight * lineIndex, 1,
				lineHeight));
		if (fullRepaint)
			repaint();
		else
			repaint(getLineBounds(lineIndex));
	}
}
