/*
 * Shows one option: the path of the Python executable, kept in the jEdit property
 * options.torbevan.python-exe. _init fills a text field from that property and adds a Browse
 * button that opens a file chooser. _save writes the field's text back to the property.
 */
package torbevan.jedit;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.gjt.sp.jedit.AbstractOptionPane;
import org.gjt.sp.jedit.jEdit;

public class TorbeVanOptionPane extends AbstractOptionPane {
    private JTextField pythonExeField;

    public TorbeVanOptionPane() {
        super("TorbeVanPlugin");
    }

    class BrowseButton implements ActionListener {
        JTextField destination;

        public BrowseButton(JTextField destination) {
            this.destination = destination;
        }

        public void actionPerformed(ActionEvent e) {
            JFileChooser chooser = new JFileChooser();
            int returnVal = chooser.showOpenDialog(TorbeVanOptionPane.this);
            // On cancel or error the field keeps its current text.
            if(returnVal == JFileChooser.APPROVE_OPTION) {
                destination.setText(chooser.getSelectedFile().getAbsolutePath());
            }
        }
    }

    public void _init() {
        pythonExeField = new JTextField(
            jEdit.getProperty("options.torbevan.python-exe"));
        JPanel pathPanel = new JPanel(new BorderLayout(0,0));
        JButton button = new JButton("Browse");
        button.addActionListener(new BrowseButton(pythonExeField));
        pathPanel.add(pythonExeField, BorderLayout.CENTER);
        pathPanel.add(button, BorderLayout.EAST);

        addComponent(jEdit.getProperty("options.torbevan.python-exe.label"),
                     pathPanel);
    }

    /**
     * Reads the field that _init creates, so _init must run first.
     */
    public void _save() { 
        jEdit.setProperty("options.torbevan.python-exe",
                          pythonExeField.getText());
    }
}
