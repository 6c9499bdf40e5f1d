/*
 * Runs Python code in a separate interpreter process that an embedded Jython interpreter controls.
 * start executes the torbeVanController.py resource in Jython, which supplies a port and the
 * master functions cached in the py* fields. It then launches the configured Python executable on
 * a temporary copy of the same script, as a client of that port. The other calls go through those
 * cached functions, so start must finish before compile, getNamespaces, getCompletions or the
 * make* methods run; stop kills the child.
 */
package torbevan;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.python.core.Py;
import org.python.core.PyException;
import org.python.core.PyInteger;
import org.python.core.PyObject;
import org.python.core.PyString;
import org.python.core.PyTuple;
import org.python.core.imp;
import org.python.util.PythonInterpreter;

public class PythonProcessContext implements PythonContext {

    Process process;

    final String pythonExe;

    InputStream stdErrInputStream;
    InputStream stdOutInputStream;

    InputStream ctrlIn;
    OutputStream ctrlOut;

    OutputStream outStreamDest;
    OutputStream errStreamDest;

    PyObject pyWaitForClient;
    PyObject pyCompile;
    PyObject pyGetNamespace;
    PyObject pyShutdown;
    PyObject pyMakeProxy;
    PyObject pyGetCompletions;
    PythonInterpreter interp;

    public void stop() {
        process.destroy();
    }

    /**
     * Copies one stream to another on its own thread, flushing after each chunk so output shows
     * promptly. The loop ends at end of stream; an IOException is printed and also ends it.
     */
    class StreamPusher implements Runnable {
        InputStream is;

        OutputStream os;

        public StreamPusher(InputStream is,OutputStream os) {
            this.is = is;
            this.os = os;
        }
        public void setOutput(OutputStream os) {
            this.os = os;
        }
        public void run() {
            int len;
            byte[] buffer = new byte[1024];
            try {
                while(true) {
                    len = is.read(buffer);
                    if(len <= 0) break;
                    os.write(buffer,0,len);
                    os.flush();
                }

            } catch(IOException ex) { ex.printStackTrace(); }
        }
    }

    /**
     * master.getNamespace returns a tuple, and only its second element is used, converted to a
     * proxy.
     */
    public PythonObjectProxy getNamespaces() {
        PyObject result = pyGetNamespace.__call__();
        result = ((PyTuple)result).list[1];
        return (PythonObjectProxy) result.__tojava__(PythonObjectProxy.class);
    }

    public PythonObjectProxy compile(boolean singleStatement, String expr,String inputLocation)  throws SyntaxException {
        // These are Python compile modes: single for one interactive statement, exec for a block
        // of statements.
        String kind = "exec";
        if(singleStatement) {
            kind = "single";
        }
        // Puts a space between each pair of consecutive newlines. Matches do not overlap, so three
        // newlines in a row become newline, space, newline, newline.
        String newExpr = expr.replaceAll("\\n\\n","\n \n");
        PyObject result;
        try  {
            result = pyCompile.__call__(new PyString(newExpr),new PyString(inputLocation),new PyString(kind));
        } catch(PyException ex) {
            // The exception value is converted to PythonException, and filename, lineno and offset
            // are read from its remote exception. Line and column become 0-based, so lineno 3 and
            // offset 5 give 2 and 4.
            PythonException se = (PythonException)ex.value.__tojava__(PythonException.class);
            PythonObjectProxy pse = se.getRemoteException();
            String filename = pse.getattr_("filename").str_();
            int line = pse.getattr_("lineno").int_();
            int column = pse.getattr_("offset").int_();
            throw new SyntaxException(filename,line-1,column-1);
        }
        return (PythonObjectProxy)result.__tojava__(PythonObjectProxy.class);
    }

    public PythonProcessContext(String pythonExecutable) {
        pythonExe = pythonExecutable;
    }

    /**
     * Reads a classpath resource as text in the platform default charset, 1000 characters at a
     * time. A missing resource yields a null stream, which the InputStreamReader constructor
     * rejects with NullPointerException.
     */
    public static String readFile(String name) throws IOException {
        StringBuffer sb = new StringBuffer();
        InputStream is = PythonProcessContext.class.getClassLoader().getResourceAsStream(name);
        InputStreamReader r = new InputStreamReader(is);
        char[] buffer = new char[1000];
        int len;
        while(true) {
            len = r.read(buffer);
            if(len <= 0) break;
            sb.append(buffer,0,len);
        }
        r.close();
        return sb.toString();
    }

    public void start() {
        int port;
        int len;

        String controllerPy = "torbeVanController.py";

        interp = new PythonInterpreter();
        // Makes the Java package org.python.core importable from Jython before the controller
        // script runs.
        interp.exec(
                "import sys\n"+
                "sys.add_package('org.python.core')\n"+
                "\n"
        );
        imp.addModule("__main__");
        imp.load("site");
        try {
            // isEmbedded and pythonContext are bound before the script executes, so the script can
            // read them as it loads.
            interp.exec("isEmbedded = 1");
            interp.set("pythonContext",this);

            interp.exec(readFile(controllerPy));
            // The port comes from the controller running inside this JVM and is passed to the
            // child on its command line.
            PyInteger pyPort = (PyInteger)interp.eval("master.getPort()");
            port = pyPort.getValue();
            pyWaitForClient = interp.eval("master.waitForClient");
            pyCompile = interp.eval("master.compile");
            pyShutdown = interp.eval("master.shutdown");
            pyGetNamespace = interp.eval("master.getNamespace");
            pyMakeProxy = interp.eval("makeProxy");
            pyGetCompletions = interp.eval("master.getCompletions");
            String hostName = "localhost";

            // The child is given a file path, so the same resource is copied byte for byte to a
            // temp file, which is deleted when the JVM exits.
            InputStream is = this.getClass().getClassLoader().getResourceAsStream(controllerPy);
            File tmpFile = File.createTempFile("torbeVan",".py");
            OutputStream os = new FileOutputStream(tmpFile);
            byte[] buffer = new byte[1000];

            try {
                while(true) {
                    len = is.read(buffer);
                    if(len <= 0) break;
                    os.write(buffer,0,len);
                }
            } finally {
                is.close();
                os.close();
            }
            tmpFile.deleteOnExit();

            // For example: python /tmp/torbeVan123.py --mode client --host localhost --port
            // 4000.
            String[] cmd = new String[] { pythonExe, tmpFile.getAbsolutePath(), "--mode", "client", "--host", hostName, "--port", Integer.toString(port) };
            Runtime rt = Runtime.getRuntime();
            process = rt.exec(cmd);
            stdErrInputStream = process.getErrorStream();
            stdOutInputStream = process.getInputStream();
            // Pumping starts before the wait, so the child's output is drained while it connects
            // rather than filling its pipes.
            Thread t1 = new Thread(new StreamPusher(stdErrInputStream, System.err));
            Thread t2 = new Thread(new StreamPusher(stdOutInputStream, System.out));
            t1.start();
            t2.start();

            // Closing the child's stdin at once gives it immediate end of input.
            process.getOutputStream().close();
            pyWaitForClient.__call__();
        } catch(IOException io) {
            throw new ErrorException("Couldn't start python process",io);
        }

    }

    /**
     * Only stores the stream; the pushers created in start write to System.out and System.err.
     */
    public void setOut(OutputStream os) {
        outStreamDest = os;
    }

    public void setErr(OutputStream os) {
        errStreamDest = os;
    }

    public OutputStream getOut() {
        return outStreamDest;
    }

    public OutputStream getErr() {
        return errStreamDest;
    }

    /**
     * Wraps a Jython value through the controller's makeProxy and converts the result back to the
     * Java interface.
     */
    protected PythonObjectProxy makeProxy(PyObject obj) {
        PyObject proxy = pyMakeProxy.__call__(obj);
        return (PythonObjectProxy)proxy.__tojava__(PythonObjectProxy.class);
    }

    /**
     * Example: {1, "a", null} maps to the tuple (1, 'a', None). Nested arrays become nested
     * tuples, and any other type maps to Java null.
     */
    protected PyObject mapToPython(Object val) {
        if(val instanceof Integer) {
            return new PyInteger((Integer)val);
        } else if(val instanceof String) {
            return new PyString((String)val);
        } else if(val == null) {
            return Py.None;
        } else if(val instanceof Object[]) {
            Object[] array = (Object[])val;
            PyObject[] mapped = new PyObject[array.length];
            for(int i=0;i< array.length;i++) {
                mapped[i] = mapToPython(array[i]);
            }
            return new PyTuple(mapped);
        }
        return null;
    }

    public PythonObjectProxy makeNoneProxy() {
        return makeProxy(Py.None);
    }
    public PythonObjectProxy makeStringProxy(String val) {
        return makeProxy(mapToPython(val));
    }
    public PythonObjectProxy makeIntegerProxy(int val) {
        return makeProxy(new PyInteger(val));
    }
    public PythonObjectProxy makeTuple(Object[] val) {
        return makeProxy(mapToPython(val));
    }

    /**
     * The reply is a pair: element 0 is the token prefix, and element 1 is a sequence whose items
     * become strings.
     */
    public PythonCompletion getCompletions(String s) {
        PyObject result = pyGetCompletions.__call__(new PyString(s));
        String prefix = result.__getitem__(0).toString();
        List completions = new ArrayList();
        PyObject t = result.__getitem__(1);
        for(int i=0;i<t.__len__();i++)
            completions.add(t.__getitem__(i).toString());
        return new PythonCompletion(prefix,completions);
    }
}
