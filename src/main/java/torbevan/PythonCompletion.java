/*
 * Holds the token prefix and the candidate strings that PythonProcessContext.getCompletions builds
 * from the controller's reply.
 */
package torbevan;

import java.util.List;

public class PythonCompletion {
    String tokenPrefix;
    List completions;
    public PythonCompletion(String tokenPrefix, List completions) {
        this.tokenPrefix = tokenPrefix;
        this.completions = completions;
    }
    public List getCompletions() {
        return completions;
    }
    public String getTokenPrefix() {
        return tokenPrefix;
    }
}
