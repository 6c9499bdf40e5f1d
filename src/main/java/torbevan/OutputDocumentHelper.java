/*
 * Buffers styled output and hands it to a DocumentModel in batches. Text in one style accumulates
 * until the style changes or flush is called, then goes to the model in a single append. After
 * that the model is cut back to maxLines lines, so 1040 lines with maxLines 1000 removes 40.
 */
package torbevan;

public class OutputDocumentHelper {
    DocumentModel model;

    public OutputDocumentHelper(DocumentModel model) {
        this.model = model;
    }

    int maxLines = 1000;
    int maxCharPerLine = 500;
    Object attributes;
    int bufferedLineCount = 0;
    StringBuffer sb = new StringBuffer();
    Object lastStyle = null;

    protected void trimBufferAsNeeded() {
        int linesInBuffer = model.getLineCount();
        if(linesInBuffer > maxLines) {
            model.removeLines(linesInBuffer-maxLines);
        }
    }

    public void flush() {
        model.append(lastStyle,sb.toString());
        trimBufferAsNeeded();
        sb = new StringBuffer();
        bufferedLineCount = 0;
    }

    /**
     * Hard-wraps long lines: with the limit at 500, a 1200-character line becomes 500, a newline,
     * 500, a newline, then 200 with no newline.
     */
    protected void safeAppendLine(String line) {
        while(line.length() > maxCharPerLine) {
            sb.append(line.substring(0,maxCharPerLine));
            sb.append('\n');
            bufferedLineCount++;
            line = line.substring(maxCharPerLine);
        }
        sb.append(line);
    }

    public void appendString(String txt, Object attr) {
        // Text already buffered under the previous style goes out first, so each model append
        // carries a single style.
        if(lastStyle != null && !attr.equals(lastStyle)) {
            flush();
        }

        int last_i = 0;
        int next_pos;
        while(true) {
            next_pos = txt.indexOf('\n',last_i);
            if(next_pos < 0) {
                // If there were no more newlines, we're done here.
                break;
            }
            String line = txt.substring(last_i,next_pos);
            safeAppendLine(line);
            sb.append('\n');
            bufferedLineCount++;
            last_i = next_pos+1;
        }
        // The tail after the last newline stays buffered without a newline, so the next call in
        // the same style continues that line.
        safeAppendLine(txt.substring(last_i));
        lastStyle = attr;
    }

    /**
     * flush appends even when the buffer is empty; this tells callers whether there is text to
     * send.
     */
    public boolean needsFlush() {
        return sb.length() > 0;
    }

    public void setMaxLines(int maxLines) {
        this.maxLines = maxLines;
    }

    public void setMaxCharPerLine(int maxCharPerLine) {
        this.maxCharPerLine = maxCharPerLine;
    }

}
