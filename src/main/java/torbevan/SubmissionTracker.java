package torbevan;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps track of submitted text, giving each submission a unique name.
 **/
public class SubmissionTracker {
    int submissionNumber = 1;
    Map submissions = new HashMap();
    String lastSubmission = null;

    protected String getNextName() {
        // Names run "<submission_1>", "<submission_2>", and so on. The counter is never reset, so
        // every name is unique for the lifetime of this tracker.
        String name = "<submission_" + submissionNumber + ">";
        submissionNumber += 1;
        return name;
    }

    public String addSubmission(String text) {
        String name = getNextName();
        submissions.put(name, text);
        // Holds the text itself, not the generated name.
        lastSubmission = text;
        return name;
    }

    public String getSubmission(String name) {
        return (String) submissions.get(name);
    }

    /**
     * Returns the most recent submission (or null, if no
     * submission has been made)
     **/
    public String getLastSubmission() {
        return lastSubmission;
    }
}
