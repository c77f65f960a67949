/*
 * Swing panel that pairs a label, a Browse button and a text field holding a file path. The
 * constructor builds a grid layout and then registers the panel as the button's listener. A click
 * opens a modal FileChooserDialog over the local file system, or over a RemoteFileSystem built
 * from the host, port, credentials and SSL flag of the connection panel given to setRemoteConfig.
 * A chosen path replaces the field text, and cancelling leaves it unchanged. Each dialog gets the
 * filter set last, which defaults to odbFilesFilter, and a null filter adds none.
 */
package com.fenvedex.ui;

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
 * Provides a file path field with a file browser button.
 * Browses the local file system, or a remote one when a connection panel is set.
 */
public final class FilePathPanel extends JPanel implements ActionListener {

    /**
     * A null value selects local browsing, and it is read on each click, so a change takes effect
     * at the next click.
     */
    private ConnectionPanel remoteConfig;
    private FileFilter fileFilter = FileChooserDialog.odbFilesFilter();

	public FilePathPanel() {
		// Must run before addActionListener, because browseButton is only created inside
		// initComponents.
		initComponents();
		browseButton.addActionListener(this);
	}

	/**
	 * Connects a connection configuration panel containing definitions of a remote host
	 * from which to allow selection of a file path. Setting the parameter to null will
	 * switch back to browsing of the local file system.
	 *
	 * @param control A configuration panel that controls a remote file browse panel. May be null.
	 */
	public void setRemoteConfig(final ConnectionPanel control) {
		remoteConfig = control;
	}

	public void setPath(final String path) {
		pathField.setText(path);
	}

	public String getPath() {
		return pathField.getText();
	}

	public void setLabel(final String label) {
		pathLabel.setText(label);
	}

	public void setFileFilter(final FileFilter fileFilter) {
		this.fileFilter = fileFilter;
	}

    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == browseButton) {
        	// Any Throwable from either browse method is shown in an error dialog instead of
        	// propagating into the event dispatch thread.
        	try {		// catch local exceptions (within the AWT thread)
	            if (remoteConfig != null)
	                browseRemote();
	            else
	                browseLocal();
        	} catch (final Throwable ex) {
        		Explorer.showError("File Browse Error", ex);
        	}
            // Focus returns to the path field whether a path was chosen, the dialog was cancelled
            // or an error was shown.
            pathField.requestFocus();
        }        
    }

    private synchronized void browseLocal() {
        FileChooserDialog fileChooser = new FileChooserDialog(Explorer.getMainFrame(), true);  // modal
        fileChooser.setTitle("Local File Selection");
        fileChooser.setModel(new FileOperations());
        fileChooser.selectTreePath("local-selected-path");
        if (fileFilter != null) fileChooser.addFilter(fileFilter);
        fileChooser.setOpenButtonText("Select");
        fileChooser.setVisible(true);	// blocking (modal) call
        // Null when the dialog closes without a choice, in which case the current text is kept.
        String path = fileChooser.getChosenPath();
        if (path != null)
            pathField.setText(path);
    }

    private synchronized void browseRemote() {
        // Connection details are read from the configuration panel at click time, so edits made
        // there before the click are used.
        String host = remoteConfig.getHost();
        String port = remoteConfig.getPort();
        boolean ssl = remoteConfig.isSslEnabled();
        String user = remoteConfig.getUser();
        String password = remoteConfig.getPassword();
        try {
            final String socket = null;
            RemoteFileSystem remoteFileSystem = new RemoteFileSystem(Config.get(socket), host, port, user, password, ssl);
            FileChooserDialog fileChooser = new FileChooserDialog(Explorer.getMainFrame(), true);    // modal
            fileChooser.setTitle("Remote File Selection");
            fileChooser.setModel(remoteFileSystem);
            // The key includes host and port, so host "db" with port "6136" gives
            // "remote-selected-path/db:6136", separate from the local key and from other servers.
            fileChooser.selectTreePath("remote-selected-path/" + host + ":" + port);
            if (fileFilter != null) fileChooser.addFilter(fileFilter);
            fileChooser.setOpenButtonText("Select");
            fileChooser.setVisible(true);    // blocking (modal) call
            String path = fileChooser.getChosenPath();
            if (path != null)
                pathField.setText(path);
        } catch (RuntimeException ex) {
	        // Only RuntimeException is handled here, and a null or blank message such as "  " is
	        // replaced by a default text. Other throwables reach the handler in actionPerformed.
	        String msg = ex.getMessage();
	        if (msg == null || msg.trim().length() == 0)
	            msg = "Connection failed";
	        JOptionPane.showMessageDialog(Explorer.getMainFrame(), msg, "Connection Error", JOptionPane.ERROR_MESSAGE);
        }        
    }

    /**
     * Row 0 puts the label at the southwest and the button at the east, both with weight 1 to
     * share extra width. Row 1 spans the path field across both columns, stretched horizontally
     * below a 2-pixel gap.
     */
    private void initComponents() {
        pathLabel = new JLabel();
        browseButton = new JButton();
        pathField = new JTextField();

        setLayout(new GridBagLayout());

        setPreferredSize(new Dimension(280, 60));
        pathLabel.setText("Database Path:");
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.SOUTHWEST;
        gridBagConstraints.weightx = 1.0;
        add(pathLabel, gridBagConstraints);

        browseButton.setText("Browse...");
        browseButton.setFocusPainted(false);
        browseButton.setPreferredSize(new Dimension(87, 22));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        add(browseButton, gridBagConstraints);

        pathField.setPreferredSize(new Dimension(320, 80));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(2, 0, 0, 0);
        add(pathField, gridBagConstraints);
    }

    /**
     * Package-private components that stay null until the constructor calls initComponents.
     */
    JLabel pathLabel;
    JButton browseButton;
    JTextField pathField;

}
