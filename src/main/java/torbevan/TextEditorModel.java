package torbevan;

/**
 * Interface to the text editor.
 */
public interface TextEditorModel {
  /** Line number of the text cursor */
  public int getCaretLine();
  /** Column number of the text cursor */
  public int getCaretColumn();
  /** Sets the position of the text cursor */
  public void setCaretPosition(int line, int column);

  /** Gets the entire contents of the text editor */
  public String getText();
  /**
   * Gets the text of the lines from startLine to stopLine.
   */
  public String getText(int startLine, int stopLine);
  /** Replaces the entire contents of the text editor */
  public void setText(String newText);
  /** Gets the selected text */
  public String getSelectedText();
  
  /**
   * Replaces the partition list for the edited text.
   */
  public void setPartitions(PartitionList newList);
  public PartitionList getPartitions();

  /**
   * Sets the line and column (relative to the line) of an error
   **/
  public void setErrorLocation(int line, int column);
}
