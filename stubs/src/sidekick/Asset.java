package sidekick;

import javax.swing.Icon;
import javax.swing.text.Position;

/**
 * Stand-in for the SideKick plug-in's outline entry, which no registry serves. It keeps its name
 * and the start and end positions it covers.
 */
public abstract class Asset {
    protected String name;
    public Position start;
    public Position end;
    public Asset(String name) {
        this.name = name;
    }
    public String getName() {
        return name;
    }
    public abstract Icon getIcon();
    public abstract String getShortString();
    public abstract String getLongString();
}
