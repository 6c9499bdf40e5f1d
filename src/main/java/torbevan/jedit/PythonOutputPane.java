/*
 * Builds the output panel for a view: a scrollable LoggerPane showing the given document in the
 * centre, a row of two buttons at the top and a status label at the bottom. The status label is
 * registered with the controller, which then reports busy and idle states to it. Both button
 * actions look the plugin up through TorbeVanPlugin.getContext with the pane's view and act on its
 * shared output or controller.
 */
package torbevan.jedit;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.gjt.sp.jedit.View;

import torbevan.Controller;
import torbevan.jedit.logger.LoggerDocument;
import torbevan.jedit.logger.LoggerPane;

public class PythonOutputPane
    extends JPanel
{
    View view;

    LoggerPane loggerPane;
    JScrollPane scrollPane;
    StatusPanel statusPanel;

    boolean fontSmoothingEnabled = false;

    /**
     * Holds the pane only to pass its view to TorbeVanPlugin.getContext.
     */
    static class ResetOutputAction
        extends AbstractAction
    {
        private final PythonOutputPane pane;

        public ResetOutputAction( PythonOutputPane pane )
        {
            this.pane = pane;
            putValue( NAME, "Clear" );
            putValue( SHORT_DESCRIPTION, "Clears the output buffer" );
        }

        public void actionPerformed( ActionEvent e )
        {
            // getContext ignores the view and returns the one plugin instance, so this clears the
            // single output document that every output pane shows.
            TorbeVanPlugin.getContext(pane.view).getOutput().reset();
        }
    }

    static class ResetInterpreterAction
        extends AbstractAction
    {
        private final PythonOutputPane pane;

        public ResetInterpreterAction( PythonOutputPane pane )
        {
            this.pane = pane;
            putValue( NAME, "Reset" );
            putValue( SHORT_DESCRIPTION, "Resets the interpreter" );
        }

        public void actionPerformed( ActionEvent e )
        {
            // getController creates and starts a controller first if none exists yet.
            TorbeVanPlugin.getContext(pane.view).getController().resetInterpreter();
        }
    }

    public PythonOutputPane( View view, LoggerDocument document, Controller controller )
    {
        super( new BorderLayout() );
        
        this.view = view;

        // Keeps the inherited font size and changes only the family to monospaced.
        setFont( new Font( "MonoSpaced", Font.PLAIN, getFont().getSize() ) );
        loggerPane = new LoggerPane();

        loggerPane.setDocument( document );

        scrollPane = new JScrollPane( loggerPane );
        add( scrollPane, BorderLayout.CENTER );
        // Each scroll-arrow click moves the view 5 pixels in either direction.
        scrollPane.getHorizontalScrollBar().setUnitIncrement( 5 );
        scrollPane.getVerticalScrollBar().setUnitIncrement( 5 );

        JPanel panel = new JPanel( new BorderLayout() );    
        
        statusPanel = new StatusPanel();
        // WEST keeps the status label at its preferred width on the left of the bottom row.
        panel.add( statusPanel, BorderLayout.WEST );        

        add( panel, BorderLayout.SOUTH );

        panel = new JPanel();

        JButton button = new JButton( "Reset output" );
        // setAction takes the button's text from the action's NAME, so the button reads "Clear"
        // rather than the text given to the constructor.
        button.setAction( new ResetOutputAction( this ) );
        panel.add( button );

        button = new JButton();
        // The button text comes from the action as "Reset".
        button.setAction( new ResetInterpreterAction( this ) );
        panel.add( button );

        add( panel, BorderLayout.NORTH );

        validate();

        controller.setStatusListener( statusPanel );
    }
}
