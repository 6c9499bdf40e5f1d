/*
 * Mutable pair of foreground and background colors, black on white by default, used when drawing
 * intervals.
 */
package torbevan.jedit.logger;

import java.awt.Color;

public class Style {
	Color color = Color.BLACK;
	Color backgroundColor = Color.WHITE;
	
	public Color getColor() {
		return color;
	}
	
	public void setColor(Color c) {
		color = c;
	}
	
	public Color getBackgroundColor() {
		return backgroundColor;
	}
	
	public void setBackgroundColor(Color c) {
		backgroundColor = c;
	}
	
}
