package torbevan;

/**
 * Java view of a Python object; operations return further proxies or plain Java values.
 */
public interface PythonObjectProxy {
    /** @noinspection WeakerAccess*/
    String str_();
    /** @noinspection WeakerAccess*/
    int int_();
    /** @noinspection WeakerAccess*/
    String repr();
    /** @noinspection WeakerAccess*/
    PythonObjectProxy getitem_(PythonObjectProxy pythonObjectProxy);
    /** @noinspection WeakerAccess*/
    PythonObjectProxy apply_(PythonObjectProxy pythonObjectProxy);
    /** @noinspection WeakerAccess*/
    PythonObjectProxy getattr_(String s);
    /** @noinspection WeakerAccess*/
    PythonObjectProxy dir_();
    /** @noinspection WeakerAccess*/
    int len_();
    PythonObjectProxy[] castToTuple();
}
