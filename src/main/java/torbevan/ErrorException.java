/*
 * Unchecked exception whose getMessage and getCause return stored fields; only the two-argument
 * constructor records a cause.
 */
package torbevan;

public class ErrorException extends RuntimeException {
    String msg;
    Exception cause;
    public ErrorException(String s) { msg = s; }
    public ErrorException(Exception e) {
        msg = e.getMessage();
    }
    public ErrorException(String s,Exception e) {
        msg = s;
        cause = e;
    }
    public String getMessage() { return msg; }
    public Throwable getCause() { return cause; }
}
