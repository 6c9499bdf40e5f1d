package torbevan;

/**
 * Receives status text, with isBusy marking the busy state.
 */
public interface StatusListener {
    public void statusChanged(boolean isBusy,String status);
}
