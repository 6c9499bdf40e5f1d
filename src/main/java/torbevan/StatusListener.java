package torbevan;

/**
 * Receives status text, with isError marking error states.
 */
public interface StatusListener {
    public void statusChanged(boolean isError,String status);
}
