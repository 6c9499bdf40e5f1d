/*
 * Pairs a proxy value with a flag saying whether it was raised rather than returned.
 */
package torbevan;

public class PythonResult {
    PythonObjectProxy value;
    boolean wasThrown;
    public PythonResult(boolean t,PythonObjectProxy v) {
        value = v;
        wasThrown = t;
    }
    public Object getValue() { return value; }
    public boolean isThrown() { return wasThrown; }
}
