/*
 * Stores log text as a list of Line rows, each split into styled intervals, and tells listeners
 * when rows are added or changed. Text enters through append, which writes into the mutable buffer
 * that ends the last row, wraps at maxColumns, and starts a new row after each newline. addNewLine
 * and setStyle freeze that buffer into a constant interval before opening a new one. This keeps
 * the last interval of the last row as the only mutable one. The oldest row is dropped once the
 * count passes maxLines.
 */
package torbevan.jedit.logger;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LoggerDocument {
	/**
	 * Rows in display order; index 0 is the oldest row kept.
	 */
	protected List lines = new ArrayList();

	/**
	 * Style given to each new mutable interval; setStyle compares it by identity.
	 */
	protected Style currentStyle;

	public List getLines() {
		return lines;
	}

	public Line getLine(int i) {
		return (Line) lines.get(i);
	}

	/**
	 * Gives each row the running sum of the lengths before it, so offsets form one continuous
	 * range from 0; lengths 4, 2, 0 give offsets 0, 4, 6.
	 */
	protected void recalcLineOffsets() {
		int accum = 0;
		for (int i = 0; i < lines.size(); i++) {
			Line l = getLine(i);
			l.offset = accum;
			accum += l.length;
		}
	}

	public void addNewLine() {
		// Must run while the old row is still last, since finalizeLastInterval works on the last
		// row.
		finalizeLastInterval();
		Line line = new Line();
		line.add(new LoggerPane.MutableStyledInterval(currentStyle));
		lines.add(line);
		if(lines.size() > maxLines) {
			lines.remove(0);
		}
		recalcLineOffsets();
		for (Iterator it = changeListeners.iterator(); it.hasNext();) {
			LoggerChangeListener l = (LoggerChangeListener) it.next();
			l.lineAdded();
		}
	}

	/**
	 * Casts the last interval of the last row to the mutable type; append writes into the buffer
	 * it returns.
	 */
	public StringBuffer getTailBuffer() {
		Line line = getLine(getLastLineIndex());
		LoggerPane.MutableStyledInterval ival = (LoggerPane.MutableStyledInterval) line.intervals
				.get(line.intervals.size() - 1);
		return ival.buffer;
	}

	/**
	 * Sums interval text lengths, so a trailing newline counts as one column.
	 */
	public int getLineWidth(int line) {
		int accum = 0;
		Line l = (Line) lines.get(line);
		for (Iterator it = l.intervals.iterator(); it.hasNext();) {
			StyledInterval ival = (StyledInterval) it.next();
			accum += ival.getText().length();
		}
		return accum;
	}

	/**
	 * Replaces the mutable tail with a constant snapshot; the cast fails if the tail is already
	 * constant, so a new mutable interval must follow each call.
	 */
	protected void finalizeLastInterval() {
		Line l = getLastLine();
		LoggerPane.MutableStyledInterval ival = (LoggerPane.MutableStyledInterval) l
				.removeLast();
		l.add(ival.toConst());
	}

	protected Line getLastLine() {
		return getLine(getLastLineIndex());
	}

	public int getLastLineIndex() {
		return lines.size() - 1;
	}

	protected int getLastLineWidth() {
		return getLineWidth(getLastLineIndex());
	}

	public void clear() {
		// Installs a new list holding one empty row in the current style, then asks listeners for
		// a full repaint; a list taken earlier from getLines keeps the old rows.
		lines = new ArrayList();
		Line line = new Line();
		line.add(new LoggerPane.MutableStyledInterval(currentStyle));
		lines.add(line);
		for (Iterator it = changeListeners.iterator(); it.hasNext();) {
			LoggerChangeListener li = (LoggerChangeListener) it.next();
			li.lineChanged(getLastLineIndex(), true);
		}
	}

	/**
	 * Wraps before writing a character once the row holds maxColumns characters, and starts a new
	 * row after writing a newline. With maxColumns 4, last row "abc" and input "de\n", the rows
	 * become "abcd", "e\n" and an empty row. Listeners get one lineChanged, with fullRepaint set
	 * if any row was added.
	 */
	public void append(String s) {
		StringBuffer sb = getTailBuffer();
		int column = getLastLineWidth();
		Line l = getLine(getLastLineIndex());
		boolean fullRepaint = false;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if(column >= maxColumns) {
				addNewLine();
				sb = getTailBuffer();
				column = 0;
				l = getLine(getLastLineIndex());				
				fullRepaint = true;
			}
			sb.append(c);
			column++;
			// Keeps Line.length equal to the row's text length, which offsets and getLongestLine
			// depend on.
			l.length++;
			if (c == '\n') {
				addNewLine();
				sb = getTailBuffer();
				column = 0;
				l = getLine(getLastLineIndex());
				fullRepaint = true;
			}
		}
		for (Iterator it = changeListeners.iterator(); it.hasNext();) {
			LoggerChangeListener li = (LoggerChangeListener) it.next();
			li.lineChanged(getLastLineIndex(), fullRepaint);
		}
	}

	/**
	 * Passing the same Style object does nothing; otherwise the tail is frozen, which may leave an
	 * empty interval behind.
	 */
	public void setStyle(Style s) {
		if (s == currentStyle)
			return;
		finalizeLastInterval();
		Line l = getLine(getLastLineIndex());
		currentStyle = s;
		LoggerPane.MutableStyledInterval si = new LoggerPane.MutableStyledInterval(
				s);
		l.add(si);
	}

	/**
	 * Longest row in characters, newline included; the pane uses it for its preferred width.
	 */
	int getLongestLine() {
		int len = 0;
		for (Iterator it = lines.iterator(); it.hasNext();) {
			Line l = (Line) it.next();
			if (l.length > len)
				len = l.length;
		}
		return len;
	}

	public LoggerDocument() {
		currentStyle = new Style();
		currentStyle.setColor(Color.BLACK);
		clear();
	}

	
	protected int maxLines = 1000;
	protected int maxColumns = 1000;
	public LoggerDocument(int maxLines, int maxColumns) {
		// this() runs clear before the limits are assigned; clear does not read them.
		this();
		this.maxLines = maxLines;
		this.maxColumns = maxColumns;
	}
	
	/**
	 * Notified in the order added: addNewLine calls lineAdded, while append and clear call
	 * lineChanged.
	 */
	List changeListeners = new ArrayList();

	public void addChangeListener(LoggerChangeListener l) {
		changeListeners.add(l);
	}

	public void removeChangeListener(LoggerChangeListener l) {
		changeListeners.remove(l);
	}

}
