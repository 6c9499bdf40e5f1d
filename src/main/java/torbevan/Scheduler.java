/*
 * Takes Runnable tasks; when and where they run depends on the implementation.
 */
package torbevan;

public interface Scheduler {
    public void enqueue(Runnable runnable);
}
