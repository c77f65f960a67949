package com.fenvedex.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

/**
 * FileList lists the files that belong to the directory.
 */
public final class FileList extends JList implements ActionListener, MouseListener, CommandListener {

	FileChooserDialog listener; // Receives the list's events

	private FileOperations fileOperations;
	private File directory;
	private FileFilter filter;
	private RenameField renameField = new RenameField();

	public FileList() {
		init();
		setCellRenderer(new FileCellRenderer());
		// A null layout lets the rename field, added as a child of the list, keep the bounds that
		// startRename gives it.
		setLayout(null);
		
		// Register the accelerators of the edit commands on this list

		CMD.EDIT_DELETE.registerAcceleratorFor(this);
		CMD.EDIT_CUT.registerAcceleratorFor(this);
		CMD.EDIT_COPY.registerAcceleratorFor(this);
		CMD.EDIT_PASTE.registerAcceleratorFor(this);

		addMouseListener(this); // For handling popup menu triggers
		
		// Register the Explorer's focus listener
		
		addFocusListener(Explorer.instance.getEventRouter());

		// The action command "F2" is what actionPerformed checks to start a rename.
		registerKeyboardAction(this, "F2", KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), WHEN_FOCUSED);
	}

	public void setListener(FileChooserDialog listener) {
		this.listener = listener;
	}

	public void setFileOperations(FileOperations fileOperations) {
		this.fileOperations = fileOperations;
	}

	public void setDirectory(File directory) {
		this.directory = directory;
	}

	public void setFilter(FileFilter filter) {
		this.filter = filter;
	}
			
	public boolean execute(CMD cmd) throws IOException {
		if (!canExecute(cmd)) return false;
			
		if (cmd == CMD.DB_CREATE) {
			File dbFile = fileOperations.createDatabase(directory);
				
			// Update the list of files to include the new database file
			update();
				
			// Find the new file in the list and start automatic rename
			setSelectedValue(dbFile, true);	
			startRename();
		} else if (cmd == CMD.EDIT_CUT) {
			listener.setSelectedFilesWithTree(getSelectedValues());
			// The renderer draws files marked in the listener with lightened icons, so a repaint
			// is needed to show the new marks.
			repaint();
		} else if (cmd == CMD.EDIT_COPY) {
			listener.setSelectedFiles(getSelectedValues());
		} else if (cmd == CMD.EDIT_PASTE) {	
			listener.pasteSelected();
		} else if (cmd == CMD.EDIT_DELETE) {
			// Any answer other than 0 cancels, and the command reports that it did not run.
			if (SwingHelper.showMessage(Explorer.getMainFrame(), "Delete selected file[s] ?", "File Deletion", 0, 3) != 0) return false;
			Object[] os = getSelectedValues();
			// The list data holds only File objects, as built by update, which lets the arraycopy
			// into a File array succeed.
			File[] files = new File[os.length];
			System.arraycopy(os, 0, files, 0, os.length);
			// The list is refreshed even when deleteFiles throws, so it drops any files already
			// removed. The exception still reaches the caller.
			try {
				fileOperations.deleteFiles(files);
			} finally {
				update(); // Files may be partially deleted
			}
		} else if (cmd == CMD.EDIT_RENAME) {
			startRename();
		}
		
		return true;
	}

	public boolean canExecute(CMD cmd) {
		// Creating and pasting depend only on a current directory, not on a selection.
		if ((cmd == CMD.DB_CREATE) || (cmd == CMD.EDIT_PASTE)) return (directory != null);
		
		// All other actions are ignored when the selection is empty

		return (getSelectedValue() != null);
	}

	public void actionPerformed(ActionEvent event) {
		if ("F2".equals(event.getActionCommand())) startRename();
	}

	public void mouseClicked(MouseEvent event) {
		// Only a double-click on an actual item is forwarded. Double-clicks on empty space below
		// the last item are ignored.
		int index = locationToIndex(event.getPoint());
		Rectangle cell = (index >= 0) ? getCellBounds(index, index) : null;
		if (listener != null && event.getClickCount() >= 2 && cell != null && cell.contains(event.getPoint())) {
			listener.accept2();
		}
	}

	public void mousePressed(MouseEvent event) {
		// A right button press also opens the menu, because on some platforms isPopupTrigger is
		// true only on release and mouseReleased does nothing here.
		if (listener != null && (event.isPopupTrigger() || event.isMetaDown())) {
			// Get the point of trigger
			Point p = event.getPoint();
			
			// Find the item at the point of trigger
			int selected = locationToIndex(p);

			// Select item that was clicked if not already selected
			if (selected >= 0 && !isSelectedIndex(selected)) setSelectedIndex(selected);

			// Clear the selection if an empty area was clicked
			if (selected < 0) getSelectionModel().clearSelection();

			// Add the commands of the popup menu
			PopupMenu mnu = new PopupMenu("", 0);
			mnu.addCommand(CMD.DB_CREATE);
			mnu.addSeparator();
			mnu.addCommand(CMD.EDIT_CUT);
			mnu.addCommand(CMD.EDIT_COPY);
			mnu.addCommand(CMD.EDIT_PASTE);
			mnu.addCommand(CMD.EDIT_DELETE);
			mnu.addSeparator();	
			mnu.addCommand(CMD.EDIT_RENAME);
			mnu.build();
			
			// The point is in this list's coordinates, so the popup must be shown relative to this
			// component.
			listener.showPopup(this, mnu, p, true);
		}
	}

	public void mouseEntered(MouseEvent event) {
	}
	
	public void mouseExited(MouseEvent event) {
	}

	public void mouseReleased(MouseEvent event) {
	}

	public void update() {
		ArrayList<File> chunks = new ArrayList<File>();
		// Archive entries pass only through the filter. Directories are not skipped here, unlike
		// in the plain directory branch.
		if (directory instanceof ArchiveFile) {
			File[] entries = ((ArchiveFile) directory).listFiles();
			for (File entry : entries) {
				// Check if the filter accepts the entry
				if (filter == null || filter.accept(entry)) {
					chunks.add(entry);
				}
			}			
		} else {
			// File.list returns null when the path cannot be listed, and the list is then cleared.
			String[] filenames = directory.list();
			if (filenames != null) {
				// Read the contents of the directory
				for (String fileName : filenames) {
					File file = new File(directory, fileName);
					// Subdirectories are never listed, only plain files that the filter accepts.
					if (!file.isDirectory()) {
						if (filter == null || filter.accept(file)) {
							chunks.add(file);
						}
					}
				}
			}
		}
		
		// Sort and set the file list
		Collections.sort(chunks);
		// File.compareTo orders by path, and all plain files share one parent, so the order here
		// is by name with the platform's case rules.
		setListData(chunks.toArray());
	}

	/**
	 * Special renderer for file types.
	 */
	final class FileCellRenderer extends DefaultListCellRenderer implements Serializable {

		private ImageIcon fileIcon = EditorUtil.loadIcon("file.gif");
		private ImageIcon classIcon = EditorUtil.loadIcon("classFile.gif");
		private ImageIcon dbIcon = EditorUtil.loadIcon("db.gif");
		
		/**
		 * The lightened icons are built once per renderer rather than on every paint.
		 */
		private ImageIcon fileIconMarked =  FileChooserDialog.lightenIcon(fileIcon.getImage());
		private ImageIcon classIconMarked = FileChooserDialog.lightenIcon(classIcon.getImage());
		private ImageIcon dbIconMarked = FileChooserDialog.lightenIcon(dbIcon.getImage());		

		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);	
			
			if (!(value instanceof File)) return c;
								
			File file = (File) value;
						
			((JLabel)c).setText(file.getName());
			
			String type = file.getName();
			// A file is marked when the listener holds it in its cut or copy set.
			boolean marked = listener != null && listener.isFileSelected(file);

			ImageIcon icon;
			// The extension match is case-sensitive, so "A.ODB" gets the generic file icon.
			if (type.endsWith(".odb")) {
				icon = marked ? dbIconMarked : dbIcon;
			} else if (type.endsWith(".class")) {
				icon = marked ? classIconMarked : classIcon;
			} else {
				icon = marked ? fileIconMarked : fileIcon;
			}

			// The icon sits outside the label, so the selection highlight covers only the name.
			JPanel panel = new JPanel();
			panel.setLayout(new BorderLayout());
			panel.add(new JLabel(icon), BorderLayout.WEST);	
			panel.add(c, BorderLayout.CENTER);		
						
			return panel;
		}
	} // FileCellRenderer
				
	public void startRename() {
		File file = (File) getSelectedValue();
			
		// Return if there is no file selected
		if (file == null) return;

		// Start editing the file name
		renameField.setText(file.getName());
		renameField.file = file;
			
		// Set the bounds to show on top of the selected cell
		int index = getSelectedIndex();
		if (index < 0) index = 0;
		// The cell bounds are clipped to the visible part of the list, so the field never extends
		// outside the viewport.
		Rectangle bounds = getCellBounds(index, index).intersection(getVisibleRect());
	
		// Leave the icon area uncovered
		bounds.x += 16;
		// Together with the 16 pixel shift of x, this keeps the field's right edge at the cell's
		// right edge.
		bounds.width -= 16;
			
		renameField.setBounds(bounds);
		add(renameField);
		renameField.setVisible(true);
		// Focus goes to the field first and then all its text is selected, so the first key typed
		// replaces the whole name.
		renameField.requestFocus();	
		renameField.selectAll();	
	}

	public void finishRename(String newName) {
		// Enter commits and hides the field, and hiding it makes it lose focus, which calls this
		// method again through focusLost. The visibility check turns that second call into a
		// no-op, so one edit renames at most once.
		if (!renameField.isVisible()) return;
		// The field is hidden before any rename runs, so a focus change during the rename or the
		// error dialog cannot start a second rename.
		renameField.setVisible(false);
			
		try {
			// A null name means that the rename was cancelled

			if (newName != null) {

				// Add the default DB extension if no extension was typed
				
				if (newName.indexOf('.') < 0) newName += ".odb";					

				// Rename only if the new name is different from the original

				if (!renameField.file.getName().equals(newName)) {
					// The comparison uses the name after ".odb" is appended. Typing "data" over
					// "data.odb" renames nothing, while "report" becomes "report.odb" and "my.db"
					// is kept as typed. Failures are shown in a dialog and leave the list as it
					// was.
					File newFile = fileOperations.renameFile(renameField.file, newName);
					update(); // Update the file list
					setSelectedValue(newFile, true); // Select the new file
					requestFocus(); // Back to the file list
				}
			}
		} catch (Exception e) {
			Explorer.showError("File Operation Error", e);
		}
	}
						
	final class RenameField extends JTextField implements FocusListener, ActionListener {

		File file; // The file that is being renamed

		RenameField() {
			setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.black, 1), BorderFactory.createEmptyBorder(1, 1, 1, 1)));
			addFocusListener(this);
			registerKeyboardAction(this, "ENTER", KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), WHEN_FOCUSED);
			registerKeyboardAction(this, "ESC", KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), WHEN_FOCUSED);
		}	

		public void actionPerformed(ActionEvent event) {
			if ("ENTER".equals(event.getActionCommand())) {
				finishRename(getText());
			} else if ("ESC".equals(event.getActionCommand())) {
				// Cancelling does not move focus, because finishRename returns focus only after a
				// real rename, so it is returned here explicitly.
				finishRename(null);
				FileList.this.requestFocus();
			}
		}

		public void focusLost(FocusEvent event) {
			// Losing focus commits the typed text, the same as pressing Enter.
			finishRename(getText());
		}
		
		public void focusGained(FocusEvent event) {
		}
	}

	private void init() {
	}
	
}
