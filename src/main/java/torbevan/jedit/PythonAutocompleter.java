package torbevan.jedit;

import errorlist.DefaultErrorSource;

import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

import org.gjt.sp.jedit.Buffer;
import org.gjt.sp.jedit.EditPane;
import org.gjt.sp.jedit.View;
import org.gjt.sp.jedit.textarea.JEditTextArea;
import org.gjt.sp.util.Log;

import torbevan.Controller;
import torbevan.Partition;
import torbevan.PartitionList;
import torbevan.PythonCompletion;

import sidekick.Asset;
import sidekick.SideKickCompletion;
import sidekick.SideKickParsedData;
import sidekick.SideKickParser;

public class PythonAutocompleter extends SideKickParser {
    /**
     * Read when the parser is constructed, so the plugin must already exist at that point.
     */
    public Controller python = TorbeVanPlugin.getPlugin().getController();

    public PythonAutocompleter() {
        super("python sushi");
    }

    /**
     * SideKickParser method for creating the outliner data structure.
     * Each partition of the buffer becomes one node of the tree, named
     * after the first line of the partition.
     */
    public SideKickParsedData parse(Buffer buffer,
                                    DefaultErrorSource errorSource) {
        // Initialize the tree
        SideKickParsedData data = new SideKickParsedData(buffer.getName());

        // With no plugin context, parse returns null instead of an empty tree.
        TorbeVanPlugin plugin = TorbeVanPlugin.getContext(null);
        if(plugin == null) { return null;}
        // Get all the partitions in the buffer from TorbeVanPlugin
        PartitionList pl = plugin.getPartitions(buffer);
        // A buffer with no partitions yields an empty tree rather than null.
        if(pl == null) { return data;}
        Iterator it = pl.iterator();
        while(it.hasNext()) {
            Partition p = (Partition)it.next();
            // The outliner node is named after the partition's first line.
            String line = buffer.getLineText(p.getStart());
            try {
                PythonAsset asset = new PythonAsset(this, line, buffer, p.getStart(),
                                                    p.getStop());
                data.root.add(new DefaultMutableTreeNode(asset));
            } catch(ArrayIndexOutOfBoundsException ex) {
                Log.log(Log.WARNING, this,
                        "Error creating asset for "+ p.getStart() +
                        " to "+ p.getStop());
            }
        }
        return data;
    }


    /**
     * Outliner asset covering the lines of one partition.
     */
    static class PythonAsset extends Asset {
        private final PythonAutocompleter owner;

        public PythonAsset(PythonAutocompleter owner, String name,
                            Buffer buffer, int firstLine, int lastLine) {
            // name is the name of this asset, shown on the outliner
            super(name);
            this.owner = owner;
            // Buffer positions follow later edits, so the asset's span shifts with text inserted
            // or removed before it.
            start = buffer.createPosition(buffer.getLineStartOffset(firstLine));
            // The end is the end offset of lastLine, so the partition's last line is included,
            // but no further than the buffer's end: the last line's end offset lies one past it.
            end = buffer.createPosition(Math.min(buffer.getLineEndOffset(lastLine),
                                                 buffer.getLength()));
        }

        public Icon getIcon() {
            return null;
        }

        public String getShortString() {
            return getName();
        }

        public String getLongString() {
            return getName();
        }        
    }
    
    static class SideKickPythonCompletion extends SideKickCompletion {
        private final PythonAutocompleter owner;
        
        public SideKickPythonCompletion(PythonAutocompleter owner, View view,
                                        String tokenBeingCompleted,
                                        List items) {
            super(view, tokenBeingCompleted, items);
            this.owner = owner;
        }
    }

    /**
     * Return the set of all items that can possibly be completed
     * @param pane The edit pane
     * @param caretPos Offset of caret position
     * @return the completions for the text of the line containing
     * the caret.
     */
    public SideKickCompletion complete(EditPane pane, int caretPos) {
        JEditTextArea area = pane.getTextArea();
        // The whole caret line is sent, including any text after the caret, not just the text
        // before it.
        int line = area.getLineOfOffset(caretPos);
        String text = area.getText(area.getLineStartOffset(line),
                                   area.getLineLength(line));
        PythonCompletion pc = this.python.getCompletions(text);

        return new SideKickPythonCompletion(this,
                        pane.getView(), pc.getTokenPrefix(),
                        pc.getCompletions());
    }

    /**
     * Return <code>true</code> if we implemented completion
     */
    public boolean supportsCompletion() {
        return true;
    }
}
