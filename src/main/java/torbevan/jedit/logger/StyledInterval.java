/*
 * Base for a run of text drawn with one Style; subclasses supply the text.
 */
package torbevan.jedit.logger;

public abstract class StyledInterval {
	public abstract String getText();
	
	Style style;
	
	public Style getStyle() {
		return style;
	}
	
	public void setStyle(Style s) {
		style = s;
	}
}
