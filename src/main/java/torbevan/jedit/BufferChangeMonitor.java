package torbevan.jedit;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.Timer;

import org.gjt.sp.jedit.Buffer;
import org.gjt.sp.jedit.buffer.BufferAdapter;
import org.gjt.sp.jedit.buffer.JEditBuffer;

/**
 * Monitors changes in buffers and asks the plugin to reparse changed
 * buffers once editing has paused.
 **/
public class BufferChangeMonitor extends BufferAdapter {
    /**
     * Amount of time, in ms, to wait after a change before reparsing.
     **/
    public static final int REPARSE_DELAY = 500;

    Set dirtyBuffers = new HashSet();
    Timer timer;
    boolean timerSet = false;
    boolean changedSinceTimerSet = false;
    TorbeVanPlugin plugin;

    public BufferChangeMonitor(TorbeVanPlugin plugin) {
        // The timer is one-shot. Each expiry either restarts it or reparses every dirty buffer at
        // once.
        timer = new Timer(REPARSE_DELAY, new TimerFired());
        timer.setRepeats(false);
        this.plugin = plugin;
    }

    class TimerFired implements ActionListener{
        public void actionPerformed(ActionEvent e) {
            // This lock is shared with transactionComplete, so the flags and the dirty set always
            // change together.
            synchronized(dirtyBuffers) {
                // Check if the buffer has changed since the timer was
                // set.  If so, we'll set it again.
                if(changedSinceTimerSet) {
                    changedSinceTimerSet = false;
                    timer.start();
                    return;
                }

                // A reparse runs only after one full delay with no edits. Example: edits at 0 ms
                // and 300 ms; the timer fires at 500 ms and restarts, and the reparse happens at
                // 1000 ms.
                Iterator it = dirtyBuffers.iterator();
                while(it.hasNext()) {
                    Buffer b = (Buffer)it.next();
                    reparseBuffer(b);
                }
                dirtyBuffers.clear();
                timerSet = false;
            }
        }
    }

    public void transactionComplete(JEditBuffer buffer) {
        synchronized(dirtyBuffers) {
            // A set holds each buffer once, so many edits before the timer fires give a single
            // reparse.
            dirtyBuffers.add(buffer);
            if(!timerSet) {
                timerSet = true;
                timer.start();
            } else {
                changedSinceTimerSet = true;
            }
        }
        // Invalidate any old error locations
        plugin.resetErrorLocation((Buffer)buffer);
    }
    
    /**
     * Asks the plugin to reparse the given buffer.
     * @param b The buffer to reparse
     **/
    public void reparseBuffer(Buffer b) {
        plugin.reparseBuffer(b);
    }
}
