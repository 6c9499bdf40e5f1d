package torbevan;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.python.core.PyException;

/**
 * Joins the editor, the output and the Python session. Submissions are compiled and run one at a
 * time on a worker thread; all that they hand to the user interface goes through the scheduler.
 */
public class Controller {
    TextEditorModel editor;
    LoggerModel output;
    PythonContext python;
    Scheduler scheduler;
    Partitioner partitioner;
    WorkerThread worker;
    SubmissionTracker tracker = new SubmissionTracker();
    StatusListener statusListener;

    public Controller(TextEditorModel editor, LoggerModel output, PythonContext python, Scheduler scheduler) {
        this.editor = editor;
        this.output = output;
        this.python = python;
        this.scheduler = scheduler;
    }

    /**
     * Decodes what Python writes (UTF-8) and appends it to the output, normal or error.
     */
    class OutputForwarder extends OutputStream {
        boolean isError;
        public OutputForwarder(boolean isError) {
            this.isError = isError;
        }
        public void write(int b) {
            write(new byte[] { (byte)b },0,1);
        }
        public void write(byte[] b,int off,int len) {
            append(isError,new String(b,off,len,StandardCharsets.UTF_8));
        }
    }

    public void start() {
        partitioner = new Partitioner();
        python.setOut(new OutputForwarder(false));
        python.setErr(new OutputForwarder(true));
        python.start();
        worker = new WorkerThread();
        worker.start();
    }

    public void performReparse() {
        editor.setPartitions(partitioner.partition(editor.getText()));
    }

    /**
     * Sends the selection, or else the partition marked for the caret line. With neither, nothing
     * is sent.
     */
    public void submit() {
        String text = editor.getSelectedText();
        Partition partition = null;
        if(text == null || text.length() == 0) {
            PartitionList partitions = editor.getPartitions();
            if(partitions == null) return;
            partition = partitions.getPartition(editor.getCaretLine());
            if(partition == null) return;
            text = editor.getText(partition.getStart(),partition.getStop());
        }
        final String source = text;
        final Partition submitted = partition;
        final String name = tracker.addSubmission(source);
        worker.enqueue(new Runnable() {
                public void run() {
                    runSubmission(submitted,source,name);
                }
            });
    }

    /**
     * Runs on the worker thread. A partition is compiled as a single statement, so an expression
     * echoes its value.
     */
    protected void runSubmission(final Partition partition,String source,String name) {
        setStatus(true,"Busy...");
        try {
            PythonObjectProxy code = python.compile(partition != null,source,name);
            code.apply_(python.makeTuple(new Object[0]));
        } catch(final SyntaxException ex) {
            append(true,ex.getMessage()+"\n");
            if(partition != null) {
                scheduler.enqueue(new Runnable() {
                        public void run() {
                            editor.setErrorLocation(partition.getStart()+ex.getLine(),ex.getColumn());
                        }
                    });
            }
        } catch(RuntimeException ex) {
            append(true,describe(ex));
        }
        setStatus(false,"Idle");
    }

    /**
     * A Python exception carrying a PythonException gives its traceback text.
     */
    static String describe(RuntimeException ex) {
        if(ex instanceof PyException) {
            Object value = ((PyException)ex).value.__tojava__(PythonException.class);
            if(value instanceof PythonException) return value.toString();
        }
        return ex + "\n";
    }

    protected void append(final boolean isError,final String text) {
        scheduler.enqueue(new Runnable() {
                public void run() {
                    if(isError) {
                        output.appendError(text);
                    } else {
                        output.appendNormal(text);
                    }
                }
            });
    }

    protected void setStatus(final boolean isBusy,final String status) {
        scheduler.enqueue(new Runnable() {
                public void run() {
                    if(statusListener != null) statusListener.statusChanged(isBusy,status);
                }
            });
    }

    public void setStatusListener(StatusListener listener) {
        statusListener = listener;
    }

    /**
     * Ends the Python process, whatever it is running, and starts a fresh one.
     */
    public void resetInterpreter() {
        python.stop();
        python.start();
    }

    /**
     * Ends the Python process, then the worker thread, for good. A controller whose start failed
     * has neither to end.
     */
    public void stop() {
        if(worker != null) {
            python.stop();
            try {
                worker.stopWorker();
            } catch(InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }

    public PythonCompletion getCompletions(String text) {
        return python.getCompletions(text);
    }
}
