package sidekick;

import java.util.List;

import org.gjt.sp.jedit.View;

/**
 * Stand-in for the SideKick plug-in's completion list, which no registry serves. It keeps the
 * token being completed and the candidates.
 */
public class SideKickCompletion {
    protected View view;
    protected String text;
    protected List items;
    public SideKickCompletion(View view, String text, List items) {
        this.view = view;
        this.text = text;
        this.items = items;
    }
    public String getText() {
        return text;
    }
    public List getItems() {
        return items;
    }
}
