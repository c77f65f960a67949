/*
 * Dialog that gathers a server connection, a local path and a remote path, then starts a file
 * transfer in one direction. The upload flag, fixed at construction, sets the title, the labels,
 * the button text and which path sits on which row. The Start button builds a FileTransferThread
 * from the panel values and hands it to the explorer's runTool. The dialog closes only if that
 * hand-over succeeds. Any other button event goes to AbstractDialog.
 */
package com.fenvedex.gui.connect;

import com.fenvedex.client.ExplorerWindow;
import com.fenvedex.filechooser.PathPicker;
import com.fenvedex.protocol.client.FileTransferThread;
import com.fenvedex.ui.AbstractDialog;
import com.fenvedex.ui.ConnectionPanel;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Dialog that uploads a local file to a server or downloads a server file, as a tool thread of
 * the explorer.
 */
public class TransferDialog extends AbstractDialog {

    /**
     * Direction of the transfer. It is read by initComponents and by the start handler, so it must
     * be set before initComponents runs.
     */
    private boolean upload;

    public TransferDialog(Frame parent, boolean modal, boolean upload) {
        super(parent, modal);
        // Assigned before initComponents, because that method reads the flag to choose the labels
        // and the row order.
        this.upload = upload;
        initComponents();

        // The remote path is browsed on the server given by the connection panel.
        remotePanel.setConnectionInfo(connectionPanel);

        // Places the dialog 100 pixels right of and below its parent's corner, or at (100, 100)
        // when there is no parent.
        Point location =
            (getParent() != null ? getParent().getLocation() : new Point(0, 0));
        setLocation(100 + location.x, 100 + location.y);

        // Listeners are added only after initComponents, because the buttons are null until it
        // creates them.
        startButton.addActionListener(this);
        cancelButton.addActionListener(this);
    }

    /**
     * The dialog stays open when the connection fails, so the input can be corrected.
     */
    public void actionPerformed(ActionEvent e) {
        // Buttons are matched by identity against the event source.
        if (e.getSource() == startButton) {
            try {
                // Building the thread may throw. The catch below then reports the error and leaves
                // the dialog open.
                FileTransferThread thread = new FileTransferThread(
                    connectionPanel.getHost(), connectionPanel.getPort(),
                    connectionPanel.getUser(), connectionPanel.getPassword(),
                    localPanel.getPath(), remotePanel.getPath(), upload,
                    connectionPanel.isSslEnabled());
                // Reached only when the constructor succeeded. dispose follows only if runTool
                // also returns normally.
                ExplorerWindow.instance.runTool(thread);
                dispose();
            } catch (Throwable t) {
                // The error title comes from the window title, for example "Upload to Server
                // Error".
                ExplorerWindow.showError(getTitle() + " Error", t);
            }
        } else
            super.actionPerformed(e);
    }

    private void initComponents() {
        connectionPanel = new ConnectionPanel();
        localPanel = new PathPicker();
        remotePanel = new PathPicker();
        JPanel buttonPanel = new JPanel();
        startButton = new JButton();
        cancelButton = new JButton();

        getContentPane().setLayout(new GridBagLayout());
        // With this setting, Swing takes no action when the window's close button is pressed.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setTitle(upload ? "Upload to Server" : "Download from Server");

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(12, 12, 0, 0);
        getContentPane().add(connectionPanel, gridBagConstraints);

        localPanel.setLabelText(upload ? "Local File:" : "Local Directory:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(16, 12, 0, 0);
        // Row 1 holds the source of the transfer: the local file for an upload, the remote file
        // for a download.
        getContentPane().add(upload ? localPanel : remotePanel, gridBagConstraints);

        remotePanel.setLabelText(upload ? "Remote Directory:" : "Remote File:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(8, 12, 12, 0);
        // Row 2 holds the destination, which is a directory in both directions.
        getContentPane().add(upload ? remotePanel : localPanel, gridBagConstraints);

        // Start and Cancel sit in their own grid, stacked in one column with Cancel below.
        buttonPanel.setLayout(new GridBagLayout());

        startButton.setText(upload ? "Upload" : "Download");
        startButton.setFocusPainted(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        buttonPanel.add(startButton, gridBagConstraints);

        cancelButton.setText("Cancel");
        cancelButton.setFocusPainted(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(8, 0, 0, 0);
        buttonPanel.add(cancelButton, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.insets = new Insets(12, 16, 0, 12);
        getContentPane().add(buttonPanel, gridBagConstraints);

        // Runs after every component is added, so the dialog is sized to fit all of them.
        pack();
    }

    /**
     * Created in initComponents and package-visible. Each one is null until the constructor has
     * called initComponents.
     */
    JButton cancelButton;
    JButton startButton;
    ConnectionPanel connectionPanel;
    PathPicker localPanel;
    PathPicker remotePanel;
}
