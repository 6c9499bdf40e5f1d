/*
 * Collects styled text for the output window and writes it into a LoggerDocument in batches. Each
 * append is handed to an OutputDocumentHelper, which is flushed at once when more than 500 ms have
 * passed since the previous append. Otherwise a one-shot Swing timer flushes it after 700 ms, and
 * it waits again while appends keep arriving. The helper object is the lock for the timer flags,
 * which the appending thread and the timer callback share. The helper writes through
 * StyledDocumentModel, which sets each piece's style on the document before appending the text.
 */
package torbevan.jedit;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

import torbevan.DocumentModel;
import torbevan.LoggerModel;
import torbevan.OutputDocumentHelper;
import torbevan.jedit.logger.LoggerDocument;
import torbevan.jedit.logger.Style;

/**
 * Defines the document to be used in the Out window
 */
public class PythonOutputDocument
        implements LoggerModel
{
    LoggerDocument document;
    Style normalStyle;
    Style errorStyle;
    Timer timer;
    OutputDocumentHelper docHelper;

    /**
     * Delay in milliseconds of the one-shot timer; each restart waits the full delay again.
     */
    int FLUSH_DELAY = 700;
    /**
     * An append that comes more than this many milliseconds after the previous one is flushed at
     * once; since lastAppendTicks starts at 0, the first append always is.
     */
    int MIN_MILLS_BETWEEN_WRITE = 500;

    class ForceFlush implements ActionListener
    {
        public void actionPerformed(ActionEvent e) {

            synchronized (docHelper) {
                // Appends arrived while the timer was pending, so the flush is put off by another
                // full delay instead of splitting a burst.
                if (changedSinceTimerSet)
                {
                    changedSinceTimerSet = false;
                    timer.start();
                    return ;
                }

                docHelper.flush();
                // Clearing timerSet lets the next rapid append start the timer again.
                timerSet = false;
            }
        }
    }

    public PythonOutputDocument()
    {
        document = new LoggerDocument();
        docHelper = new OutputDocumentHelper(new StyledDocumentModel());
        normalStyle = new Style();
        normalStyle.setColor(Color.BLACK);
        errorStyle = new Style();
        errorStyle.setColor(Color.RED);

        timer = new Timer(FLUSH_DELAY,new ForceFlush());
        timer.setRepeats(false);
    }

    public LoggerDocument getDocument()
    {
        return document;
    }

    public void appendWithStyle(String text, Style style)
    {
        // The timer check comes first so that an append is either flushed right after it is added
        // or left to a pending timer.
        boolean needsFlush = updateTimer();
        
        docHelper.appendString(text, style);

        if (needsFlush)
        {
            docHelper.flush();
        }
    }

    public void appendError(String text)
    {
        appendWithStyle(text, errorStyle);
    }

    public void appendNormal(String text)
    {
        appendWithStyle(text, normalStyle);
    }

    /**
     * Only the shown document is cleared; the helper and the timer flags are left untouched.
     */
    public void reset()
    {
        document.clear();
    }


    /**
     * Checks the elapsed time since last updating the document. If the elapsed
     * time is greater than MIN_MILLS_BETWEEN_WRITE, it will return true (and
     * signal the need to flush the doc immediately).
     * Otherwise it will schedule a flush in the future with 'timer'.
     * @return whether the doc should be flushed immediately
     */
    protected boolean updateTimer()
    {
        long prev = this.lastAppendTicks;
        long now = System.currentTimeMillis();
        this.lastAppendTicks = now;

        // Example: previous append at 1000 ms and this one at 1600 gives 600 > 500, so it flushes
        // now; at 1300 the gap is 300, so a timer flush is arranged.
        if (now - prev > MIN_MILLS_BETWEEN_WRITE)
        {
            return true;
        }

        synchronized(docHelper)
        {
            if (timerSet)
            {
                changedSinceTimerSet = true;
            }
            else
            {
                timerSet = true;
                timer.start();
            }
        }

        return false;
    }

    /**
     * These two flags are read and written only while holding the docHelper lock.
     */
    boolean changedSinceTimerSet = false;
    boolean timerSet = false;
    long lastAppendTicks = 0;

    class StyledDocumentModel implements DocumentModel
    {
        public int getLineCount() {
            return document.getLines().size();
        }
        /**
         * Does nothing, so no lines are ever removed from the document through this model.
         */
        public void removeLines(int lineCount)
        {
        }
        public void append(Object style, String text) {
            document.setStyle((Style)style);
            document.append(text);
        }
    }
}
