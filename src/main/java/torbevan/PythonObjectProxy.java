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
    PythonObjectProxy getitem_(PythonObjectProxy key);
    /** @noinspection WeakerAccess*/
    PythonObjectProxy apply_(PythonObjectProxy args);
    /** @noinspection WeakerAccess*/
    PythonObjectProxy getattr_(String name);
    /** @noinspection WeakerAccess*/
    PythonObjectProxy dir_();
    /** @noinspection WeakerAccess*/
    int len_();
    PythonObjectProxy[] castToTuple();
}
