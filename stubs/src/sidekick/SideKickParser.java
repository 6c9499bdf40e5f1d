package sidekick;

import org.gjt.sp.jedit.Buffer;
import org.gjt.sp.jedit.EditPane;

import errorlist.DefaultErrorSource;

/**
 * Stand-in for the SideKick plug-in's parser base class, which no registry serves. It keeps the
 * name that the parser registers under.
 */
public abstract class SideKickParser {
    String name;
    public SideKickParser(String name) {
        this.name = name;
    }
    public abstract SideKickParsedData parse(Buffer buffer, DefaultErrorSource errorSource);
    public SideKickCompletion complete(EditPane editPane, int caret) {
        return null;
    }
    public boolean supportsCompletion() {
        return false;
    }
}
