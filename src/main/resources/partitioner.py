# Splits Python source into partitions, one per top-level statement. Runs under Jython 2.1 inside
# the JVM (see torbevan.Partitioner), so it keeps to Python 2.1 and needs no library module.

CLAUSES = ('else', 'elif', 'except', 'finally')

def leadingWord(line):
    i = 0
    while i < len(line) and (line[i].isalnum() or line[i] == '_'):
        i = i + 1
    return line[:i]

class Scanner:
    """Follows brackets, strings and backslashes from one line to the next."""
    def __init__(self):
        self.depth = 0
        self.quote = None
        self.backslash = 0

    def isContinued(self):
        return self.depth > 0 or self.quote is not None or self.backslash

    def scan(self, line):
        """Returns whether line holds code, that is more than blanks and a comment."""
        hasCode = self.quote is not None
        self.backslash = 0
        i = 0
        n = len(line)
        while i < n:
            c = line[i]
            if self.quote is not None:
                if c == '\\':
                    i = i + 1
                elif line[i:i + len(self.quote)] == self.quote:
                    i = i + len(self.quote) - 1
                    self.quote = None
            elif c == '#':
                break
            elif c == '\\' and i == n - 1:
                self.backslash = 1
            elif c == '"' or c == "'":
                hasCode = 1
                if line[i:i + 3] == c * 3:
                    self.quote = c * 3
                    i = i + 2
                else:
                    self.quote = c
            elif not c.isspace():
                hasCode = 1
                if c == '(' or c == '[' or c == '{':
                    self.depth = self.depth + 1
                elif (c == ')' or c == ']' or c == '}') and self.depth > 0:
                    self.depth = self.depth - 1
            i = i + 1
        if self.quote is not None and len(self.quote) == 1 and not line[-1:] == '\\':
            # An unclosed one-quote string ends with its line.
            self.quote = None
        return hasCode

def partition(text):
    """Returns (start, stop) pairs of 1-based, inclusive line numbers, one per top-level
    statement: from its first line to its last line that holds code."""
    result = []
    scanner = Scanner()
    current = None
    decoratorOnly = 0
    lineNo = 0
    for line in text.split('\n'):
        lineNo = lineNo + 1
        continued = scanner.isContinued()
        hasCode = scanner.scan(line)
        if not hasCode:
            continue
        if current is not None and (continued or line[:1].isspace() or decoratorOnly or
                                    leadingWord(line) in CLAUSES):
            current[1] = lineNo
        else:
            current = [lineNo, lineNo]
            result.append(current)
        if not continued and not line[:1].isspace():
            decoratorOnly = line[:1] == '@'
    return map(tuple, result)
