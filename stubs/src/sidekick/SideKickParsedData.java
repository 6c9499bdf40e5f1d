package sidekick;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Stand-in for the SideKick plug-in's parse result, which no registry serves: an outline tree
 * whose root is named after the buffer.
 */
public class SideKickParsedData {
    public DefaultMutableTreeNode root;
    public SideKickParsedData(String fileName) {
        root = new DefaultMutableTreeNode(fileName);
    }
}
