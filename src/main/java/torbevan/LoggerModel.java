/*
 * Receives log text as error or normal output, and can be reset.
 */
package torbevan;

public interface LoggerModel {
    void appendError(String text);
    void appendNormal(String text);
    void reset();
}
