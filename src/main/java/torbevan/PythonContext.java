/*
 * Contract for a Python session: start and stop, compiling source into proxies, namespace and
 * completion lookup, wrapping Java values as proxies, and setting output streams. compile reports
 * bad source as SyntaxException.
 */
package torbevan;

import java.io.OutputStream;

public interface PythonContext {
    void start();
    void stop();
    /** @noinspection WeakerAccess*/ PythonObjectProxy compile(boolean singleStatement,String expr,String inputLocation) throws SyntaxException;
    /** @noinspection WeakerAccess*/ PythonObjectProxy getNamespaces();
    PythonCompletion getCompletions(String prefix);
    PythonObjectProxy makeNoneProxy();
    PythonObjectProxy makeStringProxy(String val);
    PythonObjectProxy makeIntegerProxy(int val);
    PythonObjectProxy makeTuple(Object[] val);
    void setOut(OutputStream out);
    void setErr(OutputStream err);
}
