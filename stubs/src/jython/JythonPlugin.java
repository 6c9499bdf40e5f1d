package jython;

import org.gjt.sp.jedit.EditPlugin;

/**
 * Stand-in for the JythonInterpreter plug-in, which no registry serves. TorbeVan looks it up to
 * find jython.jar and jythonlib.jar beside its jar; it does nothing itself.
 */
public class JythonPlugin extends EditPlugin {
}
