package torbevan;

/**
 * Line-oriented text sink; OutputDocumentHelper passes it the count of lines above its cap.
 */
public interface DocumentModel {
    int getLineCount();
    void removeLines(int i);
    void append(Object objectType,String string);
}
