/*
 * Converts a Python tuple of (information, traceback, exception object) into Java form. The first
 * element is kept as a list. Each traceback tuple of file, line and function becomes a
 * SimpleBacktraceEntry, and the third element becomes a PythonObjectProxy. toString prints the
 * traceback lines first, then the information lines.
 */
package torbevan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.python.core.PyInteger;
import org.python.core.PyObject;
import org.python.core.PyTuple;

public class PythonException {
    List backtrace;
    List information;
    PythonObjectProxy remoteException;
    public PythonException(PyObject pyObj) {
        // The casts and indexes expect exactly this shape; a tuple of any other form fails here.
        PyTuple value = (PyTuple)pyObj;
        information = Arrays.asList(((PyTuple)value.list[0]).list);
        PyObject[] tb = ((PyTuple)value.list[1]).list;
        backtrace = new ArrayList();
        for(int i=0;i<tb.length;i++) {
            PyTuple t = (PyTuple) tb[i];
            String file = t.list[0].toString();
            int line = ((PyInteger)t.list[1]).getValue();
            String fnName = t.list[2].toString();
            backtrace.add(new SimpleBacktraceEntry(file,line,fnName));
        }
        // PythonProcessContext.compile reads filename, lineno and offset from this proxy.
        remoteException = (PythonObjectProxy) value.list[2].__tojava__(PythonObjectProxy.class);
    }
    
    public String toString() {
        StringBuffer sb = new StringBuffer();
        Iterator it = backtrace.iterator();
        while(it.hasNext()) {
            SimpleBacktraceEntry be = (SimpleBacktraceEntry)it.next();
            sb.append(be.toString());
            sb.append("\n");
        }
        it = information.iterator();
        while(it.hasNext()) {
            sb.append(it.next().toString());
            sb.append("\n");
        }
        return sb.toString();
    }
    public PythonObjectProxy getRemoteException() {
        return remoteException;
    }
}
