package torbevan;

import java.util.LinkedList;

/**
 * Queue of Runnables.  Calls to dequeue will block until there is a
 * Runnable available for processing.
 **/
public class TaskQueue {
    LinkedList queue = new LinkedList();

    public Runnable dequeue() throws InterruptedException {
        Runnable r;
        synchronized(queue) {
            // A loop rather than an if, because a woken thread may find the queue already emptied
            // by another dequeuer.
            while(queue.size() == 0) {
                queue.wait();
            }
            r = (Runnable)queue.removeFirst();
        }
        return r;
    }
    
    public void enqueue(Runnable r) {
        synchronized(queue) {
            queue.addLast(r);
            queue.notifyAll();
        }
    }
}
