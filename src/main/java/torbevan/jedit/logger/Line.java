/*
 * Holds one row of the log: its start offset in the whole text, its character count, and its
 * styled intervals in order.
 */
package torbevan.jedit.logger;

import java.util.ArrayList;
import java.util.List;

public class Line {
	public int offset;
	public int length;
	public List intervals = new ArrayList();

	public StyledInterval removeLast() {
		return (StyledInterval) intervals.remove(intervals.size() - 1);
	}

	public void add(StyledInterval ival) {
		intervals.add(ival);
	}

}
