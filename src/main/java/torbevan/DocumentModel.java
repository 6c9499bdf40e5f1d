/*
 * Line-oriented text sink: count lines, drop a number of lines, append styled text.
 */
package torbevan;

public interface DocumentModel {
    int getLineCount();
    void removeLines(int lineCount);
    void append(Object style,String text);
}
