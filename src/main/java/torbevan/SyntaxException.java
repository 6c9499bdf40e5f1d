package torbevan;

/**
 * Bad source reported by PythonContext.compile. Line and column are 0-based within the compiled
 * text.
 */
public class SyntaxException extends Exception {
    int line;
    int column;
    public SyntaxException(String filename,int line,int column) {
        super("Syntax error in "+filename+" at line "+(line+1)+", column "+(column+1));
        this.line = line;
        this.column = column;
    }
    public int getLine() { return line; }
    public int getColumn() { return column; }
}
