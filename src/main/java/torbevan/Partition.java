/*
 * Inclusive line range [startLine, endLine] with a dirty flag that PartitionList sets. Ordering
 * compares start lines only, and construction asserts the start is non-negative and not past the
 * end.
 */
package torbevan;

public class Partition implements Comparable {
    int startLine;
    int endLine;
    boolean dirty = false;
    public int compareTo(Object other) {
        Partition p = (Partition)other;
        return startLine - p.startLine;
    }
    public Partition(int start,int end) {
        startLine = start;
        endLine = end;
        Assert.check(start <= end,"start must be less than end");
        Assert.check(start >= 0,"start must be greater than 0");
    }
    public int getStart() {
        return startLine;
    }
    public int getStop() {
        return endLine;
    }
    public boolean contains(int line) {
        return line >= startLine && line <= endLine;
    }
}
