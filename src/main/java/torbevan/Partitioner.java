/*
 * Wraps the partition function that the partitioner.py resource defines. The script runs once in a
 * private Jython interpreter at construction, and any failure there becomes ErrorException.
 * partition passes text to the function and turns each returned pair into a PartitionList range.
 */
package torbevan;

import org.python.core.PyObject;
import org.python.core.PyString;
import org.python.util.PythonInterpreter;

public class Partitioner {
    PythonInterpreter interpreter = new PythonInterpreter();
    PyObject pyPartition;
    static final String PARTITIONER_PY = "partitioner.py";
    public Partitioner() {
        try {
            interpreter.exec(PythonProcessContext.readFile(PARTITIONER_PY));
            pyPartition = interpreter.eval("partition");
        } catch(Exception ex) {
            throw new ErrorException("could not create partitioner",ex);
        }
    }
    public PartitionList partition(String text) {
        PartitionList l = new PartitionList();
        PyObject result = pyPartition.__call__(new PyString(text));
        for(int i=0;i<result.__len__();i++) {
            PyObject tuple = result.__getitem__(i);
            // The script's pairs are 1-based; both ends move down by one, so (1,3) becomes [0,2].
            int start = tuple.__getitem__(0).__int__().getValue() - 1;
            int stop = tuple.__getitem__(1).__int__().getValue() - 1;
            l.addPartition(start,stop);
        }
        return l;
    }
}
