package torbevan;

/**
 * TaskQueue which processes events asynchronously, in its own
 * thread.
 **/
public class WorkerThread extends Thread {
    TaskQueue taskQueue = new TaskQueue();
    boolean isRunning = true;

    public void run() {
        try {
            // The flag is only checked between tasks. The stop task from stopWorker therefore ends
            // the loop after every task queued before it has run.
            while(isRunning) {
                Runnable r = taskQueue.dequeue();
                r.run();
            }
        } catch(Exception ex) {
            // Any exception, thrown either by a task or by an interrupt while waiting, ends the
            // loop and the thread.
            ex.printStackTrace();
        }
    }

    protected void setRunning(boolean f) {
        isRunning = f;
    }

    /**
     * Queues a task that stops the worker and waits for the thread to
     * finish.  This method must not be called from the worker thread
     * itself, otherwise deadlock will result.
     **/
    public void stopWorker() throws InterruptedException {
        Runnable r = new Runnable() {
                public void run() {
                    // This runs on the worker thread itself, so the loop sees the change at its
                    // next check.
                    isRunning = false;
                }
            };
        taskQueue.enqueue(r);
        this.join();
    }

    public Runnable dequeue() throws InterruptedException {
        return taskQueue.dequeue();
    }
    public void enqueue(Runnable r) {
        taskQueue.enqueue(r);
    }
}
