/*
 * Lets the user enter a database path by typing it or by picking it in a FileChooserDialog. The
 * Browse button runs a local dialog, or, once a ConnectionPanel is set, a remote dialog over a
 * connection built from that panel's host, port, credentials and SSL flag. When a path is chosen,
 * it replaces the field text, and cancelling leaves the field unchanged. Failures are reported in
 * dialogs, and focus then goes back to the text field.
 */
package com.fenvedex.filechooser;

import com.fenvedex.client.ExplorerWindow;
import com.fenvedex.files.LocalFileSystem;
import com.fenvedex.protocol.client.RemoteFileSystem;
import com.fenvedex.settings.DisplaySettings;
import com.fenvedex.ui.ConnectionPanel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileFilter;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Compound of a label, text field and button
 */
public class PathPicker extends JPanel implements ActionListener {

    /**
     * When this is non-null, Browse works against the remote server it describes instead of the
     * local disk.
     */
    private ConnectionPanel connectionInfo;
    /**
     * Defaults to the dialog's ".odb" filter; setting it to null adds no filter to the chooser.
     */
    private FileFilter filter = FileChooserDialog.odbFilter();

    JButton browseButton;
    JLabel pathLabel;
    JTextField pathField;

    public PathPicker() {
        buildUi();
        browseButton.addActionListener(this);
    }

    public void setConnectionInfo(ConnectionPanel connectionInfo) {
        this.connectionInfo = connectionInfo;
    }

    public void setPath(String path) {
        pathField.setText(path);
    }

    public String getPath() {
        return pathField.getText();
    }

    public void setLabelText(String text) {
        pathLabel.setText(text);
    }

    public void setFilter(FileFilter filter) {
        this.filter = filter;
    }

    /**
     * Any failure during browsing, including errors, is reported in a dialog instead of reaching
     * the event thread. Focus returns to the path field afterwards in every case.
     */
    public void actionPerformed(ActionEvent event) {
        if (event.getSource() == browseButton) {
            try {
                if (connectionInfo != null) {
                    browseRemote();
                } else {
                    browseLocal();
                }
            } catch (Throwable t) {
                ExplorerWindow.showError("File Browse Error", t);
            }
            pathField.requestFocus();
        }
    }

    /**
     * Both browse methods are synchronized on this picker, so two browses cannot run at the same
     * time from different threads.
     */
    private synchronized void browseLocal() {
        FileChooserDialog chooser = new FileChooserDialog(ExplorerWindow.getFrame(), true);
        chooser.setTitle("Local File Selection");
        chooser.setFileManager(new LocalFileSystem());
        // The directory string is fixed here; the remote variant appends host and port to it.
        chooser.setDirectory("local-selected-path");
        if (filter != null) {
            chooser.addFilter(filter);
        }
        chooser.setOpenLabel("Select");
        chooser.show();
        // The selection is read only after show() returns, and a null result leaves the current
        // text as it was.
        String selected = chooser.getSelectedPath();
        if (selected != null) {
            pathField.setText(selected);
        }
    }

    private synchronized void browseRemote() {
        String host = connectionInfo.getHost();
        String port = connectionInfo.getPort();
        boolean encrypted = connectionInfo.isSslEnabled();
        String username = connectionInfo.getUser();
        String password = connectionInfo.getPassword();
        try {
            // Storage from DisplaySettings is created only when SSL is enabled; otherwise null is
            // passed.
            RemoteFileSystem remote = new RemoteFileSystem(
                    host, port, username, password,
                    encrypted ? DisplaySettings.getInstance().createStorage()
                    : null);
            FileChooserDialog chooser = new FileChooserDialog(ExplorerWindow.getFrame(), true);
            chooser.setTitle("Remote File Selection");
            chooser.setFileManager(remote);
            // For example, host "db1" and port "6136" give "remote-selected-path/db1:6136", so
            // each server gets a distinct string.
            chooser.setDirectory("remote-selected-path/" + host + ":" + port);
            if (filter != null) {
                chooser.addFilter(filter);
            }
            chooser.setOpenLabel("Select");
            chooser.show();
            String selected = chooser.getSelectedPath();
            if (selected != null) {
                pathField.setText(selected);
            }
        } catch (RuntimeException e) {
            String msg = e.getMessage();
            // A null or blank exception message is replaced with "Connection failed", so the
            // dialog never shows empty text.
            if (msg == null || msg.trim().length() == 0) {
                msg = "Connection failed";
            }
            JOptionPane.showMessageDialog(ExplorerWindow.getFrame(), msg, "Connection Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * The layout has two rows: the label at bottom-left and the button at right share the first
     * row with equal extra width, and the text field spans both columns below them, filled
     * horizontally with a 2-pixel top gap.
     */
    private void buildUi() {
        pathLabel = new JLabel();
        browseButton = new JButton();
        pathField = new JTextField();

        setLayout(new GridBagLayout());
        setPreferredSize(new Dimension(280, 60));

        pathLabel.setText("Database Path:");
        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.anchor = GridBagConstraints.SOUTHWEST;
        gridBagConstraints1.weightx = 1.0;
        add(pathLabel, gridBagConstraints1);

        browseButton.setText("Browse...");
        browseButton.setFocusPainted(false);
        browseButton.setPreferredSize(new Dimension(87, 22));
        GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
        gridBagConstraints2.anchor = GridBagConstraints.EAST;
        gridBagConstraints2.weightx = 1.0;
        add(browseButton, gridBagConstraints2);

        pathField.setPreferredSize(new Dimension(320, 80));
        GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
        gridBagConstraints3.gridx = 0;
        gridBagConstraints3.gridy = 1;
        gridBagConstraints3.gridwidth = 2;
        gridBagConstraints3.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints3.insets = new Insets(2, 0, 0, 0);
        add(pathField, gridBagConstraints3);
    }
}
