/*
 * Shows a modal 0–100 progress bar that is fed by property-change events from a SwingWorker, and
 * closes itself when the worker reports DONE. Progress events move the bar. The DONE state event
 * disposes the dialog, and the done flag covers the case where that event arrives before the
 * window has opened.
 */
package jumpstart;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JDialog;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;

public class ProgressDialog extends JDialog implements PropertyChangeListener
{
    private final JProgressBar progressBar = new JProgressBar(0, 100);
    private boolean done;

    public ProgressDialog()
    {
        setTitle("JumpStart - Downloading...");
        setModal(true);
        progressBar.setStringPainted(true);
        add(progressBar);
        setSize(300, 70);
        setLocationRelativeTo(null);
        // The download may be over before the dialog is on screen
        addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowOpened(WindowEvent e)
            {
                if (done)
                {
                    dispose();
                }
            }
        });
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
        if ("progress".equals(evt.getPropertyName()))
        {
            // SwingWorker limits progress to 0–100, the same range as the bar, so the value needs
            // no scaling.
            progressBar.setValue((Integer) evt.getNewValue());
        }
        else if (SwingWorker.StateValue.DONE.equals(evt.getNewValue()))
        {
            done = true;
            dispose();
        }
    }
}
