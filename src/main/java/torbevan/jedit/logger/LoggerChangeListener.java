/*
 * Callbacks that a document fires when a row is added or a row's text changes.
 */
package torbevan.jedit.logger;

public interface LoggerChangeListener {

	public void lineAdded();

	public void lineChanged(int lineIndex, boolean fullRepaint);

}
