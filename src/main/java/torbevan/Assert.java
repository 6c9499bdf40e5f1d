/*
 * Throws ErrorException, with a given or default message, when a check fails.
 */
package torbevan;

public class Assert {
    public static void check(boolean b, String msg) {
        if(!b) throw new ErrorException(msg);
    }
    public static void check(boolean b) {
        check(b,"Assertion failed");
    }
}
