/*
 * jEdit plugin that links buffers in Python mode to a Controller running an external Python
 * process. A buffer counts as set up while it carries a PartitionList property and the shared
 * BufferChangeMonitor listens to it; every pane showing such a buffer gets a gutter painter and an
 * error-box painter, kept in maps keyed by pane. Edit-bus messages about panes and buffers keep
 * setup and painters in step with each buffer's mode, and start and stop do the same for what is
 * already open. The controller and editor are made on first need by getController, and
 * reparseBuffer points the editor at one buffer for the length of a reparse.
 */
package torbevan.jedit;

import java.awt.Point;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.gjt.sp.jedit.Buffer;
import org.gjt.sp.jedit.EBMessage;
import org.gjt.sp.jedit.EBPlugin;
import org.gjt.sp.jedit.EditPane;
import org.gjt.sp.jedit.Mode;
import org.gjt.sp.jedit.PluginJAR;
import org.gjt.sp.jedit.View;
import org.gjt.sp.jedit.jEdit;
import org.gjt.sp.jedit.msg.BufferUpdate;
import org.gjt.sp.jedit.msg.EditPaneUpdate;
import org.python.core.Py;
import org.python.core.PyString;
import org.python.core.PySystemState;
import org.python.core.imp;
import org.python.util.PythonInterpreter;

import torbevan.Controller;
import torbevan.ErrorException;
import torbevan.JythonUtil;
import torbevan.PartitionList;
import torbevan.PythonContext;
import torbevan.PythonProcessContext;
import torbevan.Scheduler;

public class TorbeVanPlugin extends EBPlugin
{
    public static final String NAME = "torbevan";
    public static final String OPTION_PREFIX = "options.torbevan.";

    /**
     * Buffer property key; whether it is set is the test isBufferSetup uses.
     */
    public final static String PARTITION_INFO_PROPERTY = "TorbeVan.partitionInfo";

    /**
     * One monitor instance is added to and removed from every set-up buffer.
     */
    BufferChangeMonitor bufferChangeMonitor;

    public TorbeVanPlugin()
    {
        bufferChangeMonitor = new BufferChangeMonitor( this );
    }

    /**
     * Jython's jythonlib.jar and jython.jar are looked for in the folder holding the jar of the
     * plugin named "jython.JythonPlugin", and are added to Jython's package manager.
     */
    protected void setupJythonPaths()
    {
        try
        {
            JythonUtil.setupProperties();
        }
        catch ( Exception ex )
        {
            // Any failure in setting the properties is rethrown unchecked, so start goes no
            // further.
            throw new ErrorException( "Could not set up Jython", ex );
        }
        // The interpreter is made only to initialise Jython's runtime before the system state is
        // read below; the object itself is discarded.
        new PythonInterpreter();
        imp.addModule("__main__");

        PySystemState sys = Py.getSystemState();

        PluginJAR js = jEdit.getPlugin("jython.JythonPlugin").getPluginJAR();
        String jythonlib=new File(new File(js.getPath()).getParent(),
               "jythonlib.jar").toString();
        PySystemState.packageManager.addJar(jythonlib,true);
        // Inserting at index 0 makes the modules under jythonlib's Lib folder take precedence over
        // every other entry on sys.path.
        sys.path.insert(0,new PyString(jythonlib+"/Lib"));

        String jython=new File(new File(js.getPath()).getParent(),
                               "jython.jar").toString();
        PySystemState.packageManager.addJar(jython,true);

    }

    Controller controller = null;
    PythonOutputDocument output = new PythonOutputDocument();
    JeditTextEditor editor = null;
    /**
     * gutterPainters and textPainters are keyed by EditPane; errorLocations is keyed by Buffer and
     * holds a Point whose x is the column and y the row.
     */
    Map gutterPainters = new HashMap();
    Map textPainters = new HashMap();
    Map errorLocations = new HashMap();

    /**
     * The editor and controller fields are only assigned here, and only once until stop clears
     * controller. reparseBuffer and submit call this before they use the fields, so their first
     * use creates them. If creation throws, controller stays null and the next call tries again.
     */
    public Controller getController()
    {
        if ( controller == null )
        {
            try
            {
                editor = new JeditTextEditor( this );

                // The Python executable comes from the python-exe option, with "python" when it is
                // not set.
                String pythonExe = jEdit.getProperty(OPTION_PREFIX + "python-exe","python");
                
                PythonContext python = new PythonProcessContext(pythonExe);
                controller = new Controller( editor, output, python, new SwingScheduler() );
                controller.start();
            }
            catch ( Exception ex )
            {
                throw new ErrorException( "Could not create python controller", ex );
            }
        }
        return controller;
    }

    /**
     * Runs the controller's queued work later on the Swing event thread through invokeLater.
     */
    public class SwingScheduler
        implements Scheduler
    {
        public void enqueue( Runnable r )
        {
            SwingUtilities.invokeLater( r );
        }
    }

    /** returns collection of EditPanes */
    protected Collection getEditPanes()
    {
        // Gathers every edit pane of every open view, in view order.
        List l = new ArrayList();
        View[] views = jEdit.getViews();
        for ( int i = 0; i < views.length; i++ )
        {
            View view = views[ i ];
            EditPane[] panes = view.getEditPanes();
            for ( int j = 0; j < panes.length; j++ )
            {
                EditPane editPane = panes[ j ];
                l.add( editPane );
            }
        }
        return l;
    }

    /**
     * Buffers and panes that are already open get no LOADED or CREATED message, so the Python
     * buffers are set up and their panes' painters attached here.
     */
    public void start()
    {
        super.start();

        setupJythonPaths();

        Buffer[] buffers = jEdit.getBuffers();
        for ( int i = 0; i < buffers.length; i++ )
        {
            // Buffers already set up are skipped, because setupBuffer would replace their
            // partition list and add the listener again.
            if ( isPythonBuffer( buffers[ i ] ) && !isBufferSetup( buffers[ i ] ) )
            {
                setupBuffer( buffers[ i ] );
            }
        }

        for ( Iterator it = getEditPanes().iterator(); it.hasNext(); )
        {
            EditPane editPane = ( EditPane ) it.next();
            if ( isPythonBuffer( editPane.getBuffer() ) )
            {
                // Painters are attached only to panes whose buffer is in Python mode.
                addCustomPainter( editPane );
            }
        }
    }

    /**
     * Panes that never got a painter are skipped by removeCustomPainter. The buffers set up are
     * released and the Python process is ended.
     */
    public void stop()
    {
        super.stop();

        for ( Iterator it = getEditPanes().iterator(); it.hasNext(); )
        {
            EditPane editPane = ( EditPane ) it.next();
            removeCustomPainter( editPane );
        }

        Buffer[] buffers = jEdit.getBuffers();
        for ( int i = 0; i < buffers.length; i++ )
        {
            // Every buffer carrying the partition property is released, whatever its current mode.
            if ( isBufferSetup( buffers[ i ] ) )
            {
                releaseBuffer( buffers[ i ] );
            }
        }

        if ( controller != null )
        {
            controller.stop();
            controller = null;
        }
    }

    public void log( String str )
    {
    }

    /**
     * A buffer with no mode gets the empty name and so is not treated as Python.
     */
    static boolean isPythonBuffer( Buffer b )
    {
        Mode mode = b.getMode();
        String modeName = "";
        if ( mode != null )
        {
            modeName = mode.getName();
        }
        return "python".equals( modeName );
    }

    public void handleMessage( EBMessage message )
    {
        if ( message instanceof EditPaneUpdate )
        {
            EditPaneUpdate epu = ( EditPaneUpdate ) message;
            EditPane editPane = ( EditPane ) epu.getSource();

            if ( epu.getWhat() == EditPaneUpdate.CREATED )
            {
                log( "EditPaneUpdate.CREATED" );
                addCustomPainter( editPane );
            }
            else if ( epu.getWhat() == EditPaneUpdate.DESTROYED )
            {
                log( "EditPaneUpdate.DESTROYED" );
                removeCustomPainter( editPane );
            }
            else if ( epu.getWhat() == EditPaneUpdate.BUFFER_CHANGED )
            {
                log( "EditPaneUpdate.BUFFER_CHANGED" );
                // The pane now shows another buffer, so its painters follow that buffer's mode.
                if ( isPythonBuffer( editPane.getBuffer() ) )
                {
                    addCustomPainter( editPane );
                }
                else
                {
                    removeCustomPainter( editPane );
                }
            }
            else
            {
                log( "EditPaneUpdate.UNKNOWN" );
            }
        }
        else if ( message instanceof BufferUpdate )
        {
            BufferUpdate bu = ( BufferUpdate ) message;
            Buffer b = bu.getBuffer();
            log( "buffer update b=" + System.identityHashCode( b ) );

            // These four kinds of update re-check the buffer's mode; for example a
            // PROPERTIES_CHANGED that turns a buffer away from Python mode releases it and strips
            // the painters from its panes.
            if ( bu.getWhat() == BufferUpdate.CREATED ||
                            bu.getWhat() == BufferUpdate.DIRTY_CHANGED ||
                            bu.getWhat() == BufferUpdate.PROPERTIES_CHANGED ||
                            bu.getWhat() == BufferUpdate.LOADED )
            {
                log( "BufferUpdate.KNOWN" );
                if ( isPythonBuffer( b ) )
                {
                    log( "setting up buffer" );
                    if ( !isBufferSetup( bu.getBuffer() ) )
                    {
                        log( "!isBufferSetup" );
                        // setupBuffer reparses the buffer; each pane showing it reparses it again
                        // in addCustomPainter.
                        setupBuffer( b );
                    }

                    for ( Iterator it = getEditPanes().iterator(); it.hasNext(); )
                    {
                        EditPane pane = ( EditPane ) it.next();
                        if ( pane.getBuffer() == b )
                        {
                            addCustomPainter( pane );
                        }
                    }
                }
                else
                {
                    log( "releasing Buffer" );
                    if ( isBufferSetup( bu.getBuffer() ) )
                    {
                        releaseBuffer( bu.getBuffer() );
                    }

                    for ( Iterator it = getEditPanes().iterator(); it.hasNext(); )
                    {
                        EditPane pane = ( EditPane ) it.next();
                        if ( pane.getBuffer() == b )
                        {
                            removeCustomPainter( pane );
                        }
                    }
                }
            }
            else
            {
                log( "BufferUpdate.UNKNOWN" );
            }
        }
    }

    public void setupBuffer( Buffer b )
    {
        log( "setting up buffer" );
        // A fresh empty list marks the buffer as set up before the reparse.
        PartitionList p = new PartitionList();
        b.setProperty( PARTITION_INFO_PROPERTY, p );
        b.addBufferListener( bufferChangeMonitor );

        reparseBuffer( b );
    }

    public boolean isBufferSetup( Buffer b )
    {
        return b.getProperty( PARTITION_INFO_PROPERTY ) != null;
    }

    public void releaseBuffer( Buffer b )
    {
        log( "releaseBuffer" );
        // Once the property is unset, isBufferSetup reports false for this buffer.
        b.unsetProperty( PARTITION_INFO_PROPERTY );
        b.removeBufferListener( bufferChangeMonitor );
    }

    /**
     * Both painters, and the gutter painter's caret listener, are removed from the pane, and the
     * pane leaves the maps.
     */
    public void removeCustomPainter( EditPane pane )
    {
        // remove returns null for a pane that has no painter, so only painters that were installed
        // are taken off the text area.
        GutterPartitionPainter painter = ( GutterPartitionPainter ) gutterPainters.remove( pane );
        ErrorBoxPainter textPainter = ( ErrorBoxPainter ) textPainters.remove( pane );
        log( "removeCustomPainter " + ( painter == null ? "null" : "not null" ) );
        if ( painter != null )
        {
            pane.getTextArea().getGutter().removeExtension( painter );
            pane.getTextArea().removeCaretListener( painter );
        }
        if ( textPainter != null )
        {
            pane.getTextArea().getPainter().removeExtension( textPainter );
        }
    }

    public void addCustomPainter( EditPane pane )
    {
        log( "addCustomPainter" );
        // A pane keeps one pair of painters: the ones it had before are taken off first.
        removeCustomPainter( pane );
        GutterPartitionPainter gutterPainter = new GutterPartitionPainter( this, pane );
        ErrorBoxPainter textPainter = new ErrorBoxPainter( this, pane );
        gutterPainters.put( pane, gutterPainter );
        textPainters.put( pane, textPainter );

        log( "installing painter extensions" );
        // Both extensions use the highest layer number so they are drawn above the text area's
        // other extensions.
        pane.getTextArea().getGutter().addExtension( Integer.MAX_VALUE, gutterPainter );
        pane.getTextArea().getPainter().addExtension( Integer.MAX_VALUE, textPainter );

        // The reparse runs before setCurrentPartition so the new gutter painter starts from the
        // buffer's current partitions.
        reparseBuffer( pane.getBuffer() );
        gutterPainter.setCurrentPartition();

        pane.getTextArea().getGutter().repaint();
    }

    public void resetErrorLocation( Buffer b )
    {
        // remove yields null when no error was recorded for b, and then nothing needs repainting.
        if ( errorLocations.remove( b ) == null )
        {
            return;
        }
        // The panes showing b drop its error box.
        for ( Iterator it = textPainters.keySet().iterator(); it.hasNext(); )
        {
            EditPane pane = ( EditPane ) it.next();
            if ( pane.getBuffer() == b )
            {
                pane.getTextArea().repaint();
            }
        }
    }

    public Point getErrorLocation( Buffer b )
    {
        return ( Point ) errorLocations.get( b );
    }

    public void setErrorLocation( Buffer b, int row, int col )
    {
        // The parameters are stored swapped into x and y: row 4, col 10 becomes Point(10, 4).
        errorLocations.put( b, new Point( col, row ) );
    }

    public PartitionList getPartitions( Buffer buffer )
    {
        // Null when the buffer was never set up or has been released.
        return ( PartitionList ) buffer.getProperty( PARTITION_INFO_PROPERTY );
    }

    public void setPartitions( Buffer buffer, PartitionList partitions )
    {
        log( "setting partitions for " + System.identityHashCode( buffer ) );
        // The property is replaced even on a buffer that was not set up, which makes isBufferSetup
        // true for it.
        buffer.setProperty( PARTITION_INFO_PROPERTY, partitions );
        // The gutters of the panes showing this buffer take up the new list.
        for ( Iterator it = gutterPainters.keySet().iterator(); it.hasNext(); )
        {
            EditPane pane = ( EditPane ) it.next();
            if ( pane.getBuffer() == buffer )
            {
                ( ( GutterPartitionPainter ) gutterPainters.get( pane ) ).partitionChanged( partitions );
            }
        }
    }

    /**
     * The controller reparses whatever the editor reports as active, so the editor points at b
     * only for the call and is cleared afterwards.
     */
    public void reparseBuffer( Buffer b )
    {
        log( "reparseBuffer " + System.identityHashCode( b ) );
        // Called for its side effect of making editor and controller exist before they are used
        // below.
        getController();
        editor.setActiveBuffer( b );
        controller.performReparse();
        editor.setActiveBuffer( null );
    }

    public JPanel newOutputPanel( View view )
    {
        return new PythonOutputPane( view, output.getDocument(), getController() );
    }

    public PythonOutputDocument getOutput()
    {
        return output;
    }

    /**
     * Returns null when no loaded plugin of this class is found.
     */
    public static TorbeVanPlugin getPlugin()
    {
        // Looks the plugin up by this class's name; the instanceof test also turns a null result
        // into null.
        Object plugin = jEdit.getPlugin( TorbeVanPlugin.class.getName() );
        if ( !( plugin instanceof TorbeVanPlugin ) )
        {
            return null;
        }
        return (TorbeVanPlugin)plugin;
    }

    public static TorbeVanPlugin getContext(View view)
    {
        // The view is not used; every view gets the same plugin instance.
        return getPlugin();
    }

    public void submit()
    {
        // Makes sure the editor exists before its buffer is read.
        getController();
        if ( isPythonBuffer( editor.getBuffer() ) )
        {
            // Submits only when the editor's buffer is in Python mode; otherwise nothing happens.
            getController().submit();
        }
    }
}
