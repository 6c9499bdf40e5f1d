/*
 * Keeps line ranges sorted by start line and adjusts them as lines are inserted, deleted or
 * changed. Edits shift, grow, clip or remove ranges, and each range an edit touches is marked
 * dirty so removeDirty can drop it. Lookups binary-search with a probe Partition(line,line), so a
 * negative line fails the probe's assertion.
 */
package torbevan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class PartitionList {
    List partitionList = new ArrayList();
    /**
     * Flags the range holding the line, or else the first range starting after it. A line past
     * every range changes nothing.
     */
    public void updateForChange(int line) {
        Partition p = getPartition(line);
        if(p == null) return;
        p.dirty = true;
    }
    public Iterator iterator() {
        return partitionList.iterator();
    }
    /**
     * Example: with ranges [0,4] and [10,12], inserting three lines at 2 gives insertion point 1,
     * so index 0 is checked. [0,4] starts before 2 and grows to [0,7], and [10,12] shifts to
     * [13,15].
     */
    public void updateForInsertedLines(int start,int count) {
        if(partitionList.size() == 0) return;
        int startIndex = Collections.binarySearch(partitionList,new Partition(start,start));
        // Step back to the partition before the insertion point, if any
        if(startIndex < 0) startIndex = Math.max(-(startIndex+1)-1, 0);
        if(startIndex < partitionList.size()) {
            Partition p = (Partition) partitionList.get(startIndex);
            // A range starting exactly at start is not grown; it is shifted whole, along with
            // every later range.
            if(p.startLine < start) {
                p.dirty = true;
                p.endLine += count;
                startIndex += 1;
            }
        }
        for(int i=startIndex;i<partitionList.size();i++) {
            Partition p = (Partition) partitionList.get(i);
            p.startLine += count;
            p.endLine += count;
        }
    }

    /**
     * Example: deleting 5 lines at 2 removes [2,6] from [0,3], [5,9] and [12,14]. [0,3] is clipped
     * to [0,1]; [5,9] loses its head to [7,9] and then shifts to [2,4]; [12,14] shifts to [7,9].
     */
    public void updateForDeletedLines(int start,int count) {
        if(partitionList.size() == 0) return;
        // Delete the range [ start, start+count )
        int firstToDelete = start;
        int lastToDelete = (start+count)-1;
        Iterator it = partitionList.iterator();
        while(it.hasNext()) {
            Partition p = (Partition)it.next();
            if(p.getStart() < firstToDelete && p.getStop() > lastToDelete) {
                // If this partition fully contains the ones being deleted,
                // we just remove the deleted part from its interval.
                p.endLine -= count;
                p.dirty = true;
                continue;
            }
            if(p.getStop() >= firstToDelete && p.getStart() <= firstToDelete) {
                // If we continue through the list, then this actual partition must
                // cover the start of the range being deleted:
                p.endLine = firstToDelete-1;
                p.dirty = true;
            }
            if(p.getStart() <= lastToDelete && p.getStop() >= lastToDelete) {
                // As above, if the partition covers the last line being deleted,
                // we flag it and move the starting line.
                p.startLine = lastToDelete+1;
                p.dirty = true;
            }
            // A partition lying wholly inside the span is emptied too.
            if(p.getStart() > p.getStop() ||
               (p.getStart() >= firstToDelete && p.getStop() <= lastToDelete)) {
                it.remove();
                p.dirty = true;
                continue;
            }
            // A range clipped to end at start-1 fails both tests here, so it is not shifted a
            // second time.
            if(p.startLine > start) {
                p.startLine -= count;
            }
            if(p.endLine > start) {
                p.endLine -= count;
            }
        }
    }

    /**
     * Re-sorting after each add keeps the order that binarySearch needs. Ranges with equal starts
     * are both kept.
     */
    public void addPartition(int start,int end) {
        partitionList.add(new Partition(start,end));
        Collections.sort(partitionList);
    }
    public void removeDirty() {
        Iterator it = partitionList.iterator();
        while(it.hasNext()) {
            Partition p = (Partition) it.next();
            if(p.dirty) {
                it.remove();
            }
        }
    }

    public int getIndexOfLine(int line,boolean exact) {
        int startIndex = Collections.binarySearch(partitionList,new Partition(line,line));
        if(startIndex >= 0) return startIndex;
        int index = -(startIndex+1);
        if(index-1 >= 0) {
            Partition p = (Partition)partitionList.get(index-1);
            if(p.endLine >= line && p.startLine <= line) {
                return index-1;
            } else if(!exact) {
                return index -1;
            }
        }
        return -1;
    }

    public Partition getPartition(int line) {
        Partition p = getPartitionContaining(line);
        if(p != null) return p;
        return getPartitionAfter(line);
    }

    public Partition getPartitionContaining(int line) {
        int i = getIndexOfLine(line,true);
        if(i >= 0) {
            return (Partition) partitionList.get(i);
        } else {
            return null;
        }

    }
    /**
     * For a line before the first range the index is -1, so the first range is returned.
     */
    public Partition getPartitionAfter(int line) {
        int index = getIndexOfLine(line,false);
        if(index+1 < partitionList.size())
            return (Partition) partitionList.get(index+1);
        return null;
    }

    public boolean isInPartition(int line) {
        return getPartition(line) != null;
    }
}
