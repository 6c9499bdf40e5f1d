/*
 * Holds one traceback frame as file, line and function name; PythonException builds one from each
 * traceback tuple. No frame is kept, so getFrame returns null. toString renders f.py, 12, run as
 * f.py(12):run.
 */
package torbevan;

import org.python.core.PyFrame;

public class SimpleBacktraceEntry {
    String filename;
    String functionName;
    int line;
    public SimpleBacktraceEntry(String filename,int line,String functionName) {
        this.filename = filename;
        this.line = line;
        this.functionName = functionName;
    }
    public int getLineNumber() { return line; }
    public String getSource() { return filename; }
    public PyFrame getFrame() { return null; }
    public String getFunctionName() { return functionName; }
    public String toString() {
        return filename +"("+line+"):"+functionName;
    }
}
