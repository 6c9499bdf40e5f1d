package torbevan.jedit;

import org.gjt.sp.jedit.Buffer;
import org.gjt.sp.jedit.jEdit;
import org.gjt.sp.jedit.textarea.JEditTextArea;

import torbevan.PartitionList;
import torbevan.TextEditorModel;

public class JeditTextEditor implements TextEditorModel {
    TorbeVanPlugin plugin;
    /**
     * Null means getBuffer follows the buffer shown in the last view.
     */
    Buffer activeBuffer = null;

    public JeditTextEditor(TorbeVanPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Overrides the default active buffer so the controller can do
     * text manipulations on editpanes which are not the active editpane.
     **/
    public void setActiveBuffer(final Buffer b) {
        // Passing null restores the default. Partitions, the error location and the whole text go
        // through getBuffer; caret, line and selection methods still use the last view.
        activeBuffer = b;
    }

    /*
     * Convenience methods to cut down on the reference chains.
     */
    Buffer getBuffer() {
        // Because JeditTextEditor also serves as the interface to
        // Controller, we can exert control over which buffer
        // Controller operates on, as opposed to the one being edited.
        if(activeBuffer != null)
            return activeBuffer;
        return jEdit.getLastView().getBuffer();
    }
    
    /**
     * Always the last view's text area, whatever activeBuffer is set to.
     */
    JEditTextArea getTextArea() {
        return jEdit.getLastView().getTextArea();
    }

    public int getCaretLine() {
        return getTextArea().getCaretLine();
    }

    public int getCaretColumn() {
        JEditTextArea t = getTextArea();
        // Example: a line starting at offset 120 with the caret at 127 gives column 7.
        int lineOffset = t.getLineStartOffset(t.getCaretLine());
        return t.getCaretPosition() - lineOffset;
    }

    public void setCaretPosition(int line, int column) {
        JEditTextArea text = jEdit.getLastView().getTextArea();
        // The column is added to the line start without being checked against the line length.
        text.setCaretPosition(text.getLineStartOffset(line) + column);
    }

    public String getText() {
        return getBuffer().getText();
    }

    public String getText(int startLine, int stopLine) {
        JEditTextArea text = getTextArea();

        StringBuffer sb = new StringBuffer();
        // stopLine is inclusive. Lines 2 to 4 give three lines, and each one, including the last,
        // ends with "\n".
        for(int i = startLine; i <= stopLine; i++) {
            sb.append(text.getLineText(i));
            sb.append("\n");
        }
        return sb.toString();
    }

    public void setText(String newText) {
        JEditTextArea text = getTextArea();
        text.setText(newText);
    }

    public String getSelectedText() {
        JEditTextArea text = getTextArea();
        return text.getSelectedText();
    }

    public void setPartitions(PartitionList list) {
        plugin.setPartitions(getBuffer(), list);
    }

    public PartitionList getPartitions() {
        return plugin.getPartitions(getBuffer());
    }

    public void setErrorLocation(int line, int column) {
        plugin.setErrorLocation(getBuffer(), line, column);
        getTextArea().repaint();
    }
}
