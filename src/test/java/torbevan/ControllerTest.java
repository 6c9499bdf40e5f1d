/*
 * Runs Controller end to end with in-memory fakes for the editor and the output. Its scheduler
 * runs each task at once on whichever thread enqueues it, so output and status arrive straight
 * from the worker thread. The status listener counts idle reports and notifies on the test
 * object's monitor. submitAndWait holds that monitor and waits until the count rises, so each step
 * starts only after the previous submission has finished. JUnit builds a fresh instance per test,
 * so each test gets its own controller, tracker and Python child.
 */
package torbevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Controller joined with the real Partitioner and PythonProcessContext, and a Python 3 child.
 */
public class ControllerTest {
    Editor editor = new Editor();
    Output output = new Output();
    PythonProcessContext python = new PythonProcessContext("python3");
    Controller controller;
    /**
     * Idle reports seen so far, raised by the worker inside the listener under this object's
     * monitor.
     */
    int idleCount = 0;

    /** An editor holding text, a caret line and a selection. */
    static class Editor implements TextEditorModel {
        String[] lines;
        String selection;
        int caretLine;
        PartitionList partitions;
        /**
         * -1 means no error location has been set yet.
         */
        int errorLine = -1;
        int errorColumn = -1;
        public int getCaretLine() { return caretLine; }
        public int getCaretColumn() { return 0; }
        public void setCaretPosition(int line, int column) { caretLine = line; }
        public String getText() {
            StringBuffer sb = new StringBuffer();
            // Every line, the last one included, gets a trailing newline.
            for(int i = 0; i < lines.length; i++) sb.append(lines[i]).append('\n');
            return sb.toString();
        }
        public String getText(int startLine, int stopLine) {
            StringBuffer sb = new StringBuffer();
            // stopLine is inclusive, matching the partition start and stop that Controller.submit
            // passes in.
            for(int i = startLine; i <= stopLine; i++) sb.append(lines[i]).append('\n');
            return sb.toString();
        }
        public void setText(String newText) { lines = JythonUtil.split(newText, '\n'); }
        /**
         * Null unless a test sets it, so submit falls back to the partition at the caret line.
         */
        public String getSelectedText() { return selection; }
        public void setPartitions(PartitionList newList) { partitions = newList; }
        public PartitionList getPartitions() { return partitions; }
        public void setErrorLocation(int line, int column) { errorLine = line; errorColumn = column; }
    }

    static class Output implements LoggerModel {
        StringBuffer normal = new StringBuffer();
        StringBuffer error = new StringBuffer();
        /**
         * Appends come from the worker thread through the immediate scheduler.
         */
        public synchronized void appendError(String text) { error.append(text); }
        public synchronized void appendNormal(String text) { normal.append(text); }
        public synchronized void reset() { normal.setLength(0); error.setLength(0); }
    }

    @Before
    public void start() {
        controller = new Controller(editor, output, python, new Scheduler() {
                // Runs the task on the calling thread, which for output and status is the worker.
                public void enqueue(Runnable runnable) { runnable.run(); }
            });
        controller.setStatusListener(new StatusListener() {
                public void statusChanged(boolean isBusy, String status) {
                    // This is the monitor that submitAndWait waits on, and notifyAll wakes it on
                    // every status change.
                    synchronized(ControllerTest.this) {
                        // Only idle reports count; runSubmission reports busy at its start and
                        // idle at its end, whatever the outcome.
                        if(!isBusy) idleCount++;
                        ControllerTest.this.notifyAll();
                    }
                }
            });
        controller.start();
    }

    @After
    public void stop() {
        controller.stop();
    }

    /** Puts text in the editor, reparses, and submits the partition at line caretLine. */
    void submitAt(String text, int caretLine) throws InterruptedException {
        editor.setText(text);
        controller.performReparse();
        editor.caretLine = caretLine;
        submitAndWait();
    }

    synchronized void submitAndWait() throws InterruptedException {
        // Taken before submitting; the listener cannot count the new idle report until wait
        // releases the monitor this method holds.
        int before = idleCount;
        controller.submit();
        // Waits in 500 ms slices until an idle report arrives or 20 seconds pass; the assertion
        // below fails on timeout.
        long end = System.currentTimeMillis() + 20000;
        while(idleCount == before && System.currentTimeMillis() < end) wait(500);
        assertTrue("the submission ended", idleCount > before);
    }

    @Test
    public void partitionsRunInOneNamespaceAndShowTheirOutput() throws Exception {
        String text = "x = 41\n\ndef show(s):\n    print(s)\n\n    print('tab\\there \\\\n', end='')\n"
            + "show('h\u00e9llo \u20ac')\nx + 1\n";
        submitAt(text, 0);
        submitAt(text, 4);
        submitAt(text, 6);
        assertEquals("h\u00e9llo \u20ac\ntab\there \\n", output.normal.toString());
        // Compiled as one statement, x + 1 echoes 42, which shows that x from the first submission
        // persisted. It follows straight on because the last print used end=''.
        submitAt(text, 7);
        assertEquals("h\u00e9llo \u20ac\ntab\there \\n42\n", output.normal.toString());
        assertEquals("", output.error.toString());
    }

    @Test
    public void aSelectionRunsAsItIs() throws Exception {
        editor.setText("a = 5\nb = a * 2\n");
        controller.performReparse();
        // A selection is not compiled as a single statement, so the bare b echoes nothing and only
        // print gives output.
        editor.selection = "a = 5\nb = a * 2\nb\nprint(b)\n";
        submitAndWait();
        assertEquals("10\n", output.normal.toString());
    }

    @Test
    public void nothingIsSentWithoutAPartitionOrSelection() throws Exception {
        editor.setText("x = 1\n# only a comment\n");
        controller.performReparse();
        editor.caretLine = 1;
        controller.submit();
        // Checked right after submit, without waiting, since nothing was enqueued.
        assertNull(controller.tracker.getLastSubmission());
    }

    @Test
    public void aSyntaxErrorMarksItsPlaceInTheText() throws Exception {
        submitAt("x = 1\n\ny = (2 +\n     * 3)\n", 2);
        assertEquals(3, editor.errorLine);
        assertEquals(5, editor.errorColumn);
        assertTrue(output.error.toString(), output.error.toString().startsWith("Syntax error in <submission_1>"));
    }

    @Test
    public void aRuntimeErrorShowsATracebackNamingTheSubmission() throws Exception {
        String text = "def f():\n    return 1 / 0\nf()\n";
        submitAt(text, 0);
        submitAt(text, 2);
        String error = output.error.toString();
        assertTrue(error, error.indexOf("<submission_2>(1):<module>") >= 0);
        assertTrue(error, error.indexOf("<submission_1>(2):f") >= 0);
        assertTrue(error, error.indexOf("ZeroDivisionError: division by zero") >= 0);
    }

    @Test
    public void resetEmptiesTheNamespaceAndEndsAnEndlessLoop() throws Exception {
        submitAt("x = 1\n", 0);
        controller.resetInterpreter();
        submitAt("x\n", 0);
        // The NameError shows that the reset dropped x.
        assertTrue(output.error.toString(), output.error.toString().indexOf("NameError") >= 0);

        output.reset();
        // Defines x again so the final NameError shows the second reset cleared it too.
        submitAt("x = 1\n", 0);
        editor.setText("while True: pass\n");
        controller.performReparse();
        editor.caretLine = 0;
        int before = idleCount;
        controller.submit();
        Thread.sleep(1000);
        // An endless loop never reports idle.
        assertEquals(before, idleCount);
        // Stopping the process ends the running submission, which then reports idle; the wait
        // below has no deadline.
        controller.resetInterpreter();
        synchronized(this) {
            while(idleCount == before) wait(500);
        }
        assertTrue(output.error.toString(), output.error.toString().indexOf("ended") >= 0);
        output.reset();
        submitAt("x\n", 0);
        assertTrue(output.error.toString(), output.error.toString().indexOf("NameError") >= 0);
    }

    @Test
    public void stopEndsTheWorkerEvenDuringASubmission() throws Exception {
        editor.setText("while True: pass\n");
        // The caret line defaults to 0, which is the loop's partition.
        controller.performReparse();
        controller.submit();
        Thread.sleep(500);
        // stop ends the Python process before the worker, so the worker is not left inside the
        // endless loop.
        controller.stop();
        assertTrue(!controller.worker.isAlive());
    }

    @Test
    public void completionsComeFromTheLiveNamespace() throws Exception {
        submitAt("my_value = 1\n", 0);
        PythonCompletion completion = controller.getCompletions("print(my_v");
        // The prefix is the identifier being typed at the end of the text.
        assertEquals("my_v", completion.getTokenPrefix());
        assertTrue(completion.getCompletions().contains("my_value"));
        // After a dot, the candidates are attributes of the value my_value holds, and only
        // bit_length starts with bit_l.
        completion = controller.getCompletions("n = my_value.bit_l");
        assertEquals("bit_l", completion.getTokenPrefix());
        assertEquals("[bit_length]", completion.getCompletions().toString());
    }
}
