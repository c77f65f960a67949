/*
 * Lets the user pick a path by browsing a FileTree of directories beside a FileList of the
 * selected directory's files, narrowed by a combo of FileFilter choices. A tree selection runs
 * updatePathField, which points the list at the selected directory and fills the path field; a
 * list selection runs updateStatus, which fills the path field and status line from the chosen
 * files. The dialog also keeps pending items set through its package methods, which pasteSelected
 * copies or moves into the selected directory through the FileSystem. setFileManager must be
 * called before use, since path building, paste and dispose all go through fileManager, and
 * results are read back after Open disposes the dialog.
 */
package com.fenvedex.filechooser;

import com.fenvedex.ui.AbstractDialog;
import com.fenvedex.ui.CommonUtil;
import com.fenvedex.ui.SwingUtil;
import com.fenvedex.files.FileSystem;
import com.fenvedex.ui.mainwindow.AppMenu;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.image.FilteredImageSource;
import java.awt.image.RGBImageFilter;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

/**
 * A dialog for choosing a file or directory path from a directory tree
 * and a list of the files in the selected directory.
 */

@SuppressWarnings({"rawtypes", "unchecked"})
public class FileChooserDialog extends AbstractDialog implements ComponentListener,
		TreeSelectionListener, ListSelectionListener {

	// Supplied by setFileManager, which also hands it to the tree and list; released in dispose.
	private FileSystem fileManager;
	// When true, Open returns the list selection in selectedFiles instead of the path field text,
	// and updateStatus never disables the Open button.
	private boolean multiSelect;
	// values are saved when user clicks open button
	private String selectedPath;
	// Filled only in multi-select mode; selectedPath is filled only in single-select mode, so the
	// other result stays null.
	private String[] selectedFiles;
	private boolean readOnly;
	// context menu
	private JPopupMenu popupMenu;
	// copied items between directories
	private ArrayList pendingItems = new ArrayList(8);
	// A non-null value means the pending items are to be moved rather than copied; it holds the
	// tree path of the source, and it is cleared after a move.
	private TreePath pendingPath;

	// static factories for common file filters

	public static FileFilter allFilesFilter() {
		// A null extension array makes the filter accept every file.
		return new ExtensionFileFilter("All Files (*.*):", null);
	}

	public static FileFilter odbFilter() {
		return new ExtensionFileFilter("ODB Files (*.odb):", new String[] { ".odb" });
	}

	public static FileFilter classFilter() {
		return new ExtensionFileFilter("Class Files (*.class):", new String[] { ".class" });
	}

	public static FileFilter htmlFilter() {
		// Both extensions are tested, so .htm and .html files pass.
		return new ExtensionFileFilter("HTML Files (*.html; *.htm):", new String[] { ".htm", ".html" });
	}

	public static FileFilter xmlFilter() {
		return new ExtensionFileFilter("XML Files (*.xml):", new String[] { ".xml" });
	}


	// file name extension based file filter

	private static class ExtensionFileFilter implements FileFilter {

		private String description;
		private String[] extensions;

		ExtensionFileFilter(String description, String[] extensions) {
			this.description = description;
			this.extensions = extensions;
		}

		public boolean accept(File file) {
			if (extensions == null) {
				return true;
			}
			// Matching uses String.endsWith, so it is case sensitive: with extension .xml, a.xml
			// passes but A.XML does not.
			for (int i = extensions.length; i-- > 0; ) {
				if (file.getName().endsWith(extensions[i])) {
					return true;
				}
			}
			return false;
		}

		public String toString() {
			// The combo box displays each filter by toString, so this string is its visible label,
			// padded with trailing spaces.
			return description + "    ";
		}
	}


	// disabled icons are created from enabled icons with RGBImageFilter

	static class DisabledImageFilter extends RGBImageFilter {

		public DisabledImageFilter() {
			// Lets the filter work on indexed-color images by filtering the palette instead of
			// each pixel, which fits because filterRGB ignores x and y.
			canFilterIndexColorModel = true;
		}

		public int filterRGB(int x, int y, int rgb) {
			int red = (rgb >> 16) & 0xFF;
			int green = (rgb >> 8) & 0xFF;
			int blue = rgb & 0xFF;
			// Keeps alpha and moves each channel halfway toward 255 using integer division: red
			// 100 becomes 100 + 155 / 2 = 177, while 255 stays 255.
			return (rgb & 0xFF000000) | (red + (255 - red) / 2) << 16 |
					(green + (255 - green) / 2) << 8 |
					(blue + (255 - blue) / 2) << 0;
		}

	}

	// Builds a lightened copy of the image through DisabledImageFilter and the default Toolkit.
	public static ImageIcon createDisabledIcon(Image image) {

		DisabledImageFilter filter = new DisabledImageFilter();
		FilteredImageSource source = new FilteredImageSource(image.getSource(), filter);
		Image disabledImg = Toolkit.getDefaultToolkit().createImage(source);
		return new ImageIcon(disabledImg);
	}


	public FileChooserDialog(Frame parent, boolean embedded) {
		super(parent, embedded);
		initComponents();
		// Removes the borders of the combo's child components and gives the combo the status
		// label's background so it looks flat.
		int i = filterCombo.getComponentCount();
		while (i-- > 0) {
			Component envComp = filterCombo.getComponent(i);
			if (envComp instanceof JComponent) {
				((JComponent)envComp).setBorder(null);
			}
		}
		filterCombo.setBackground(statusLabel.getBackground());
		// All Files is added first; addFilter inserts later filters ahead of it, so it stays last.
		filterCombo.addItem(allFilesFilter());
		readOnlyBox.setVisible(false);
		directoryButtons.add(directoryTree.newFolderAction.createButton());
		directoryButtons.add(directoryTree.deleteAction.createButton());
		buttonPanel.add(fileList.newAction.createButton());
		buttonPanel.add(fileList.deleteAction.createButton());
		// Hands this dialog to the tree and list so they can reach its package-level methods.
		directoryTree.setController(this);
		fileList.setListener(this);
		// Sizes the dialog to 60% of the screen and centers it: on 1920x1080 it is 1152x648 at
		// (384, 216), and the divider starts at (1152 - 34) / 2 = 559.
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		int w = (int)(0.6 * screenSize.width);
		int h = (int)(0.6 * screenSize.height);
		int x = (screenSize.width - w) / 2;
		int y = (screenSize.height - h) / 2;
		setBounds(x, y, w, h);
		splitPane.setDividerLocation((w - 34) / 2);
		// Resizing the tree's scroll pane resizes the directory header through componentResized.
		treeScroll.addComponentListener(this);
		// Open, Cancel, the filter combo and the ESC key below all report to actionPerformed;
		// everything except Open and the combo falls through to AbstractDialog.
		openButton.addActionListener(this);
		cancelButton.addActionListener(this);
		filterCombo.addActionListener(this);
		directoryTree.addTreeSelectionListener(this);
		fileList.addListSelectionListener(this);
		((JComponent)getContentPane()).registerKeyboardAction(
				this, "ESC", KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
	}

	// Saves the tree's current path and releases the file system; any exception from either step
	// is ignored so that super.dispose() still runs.
	public void dispose() {
		try {
			directoryTree.savePath();
			fileManager.release();
		}
		catch (Exception e) {
		}
		super.dispose();
	}

	public void setFileManager(FileSystem fileManager) {
		this.fileManager = fileManager;
		directoryTree.setFileSystemRoot(fileManager);
		fileList.setFileSystem(fileManager);
	}

	public void setOpenLabel(String label) {
		openButton.setText(label);
	}

	public void setDirectory(String path) {
		directoryTree.selectPath(path);
	}

	// Inserts at index 0 and selects it, so the most recently added filter is active and listed
	// first.
	public void addFilter(FileFilter filter) {
		filterCombo.insertItemAt(filter, 0);
		filterCombo.setSelectedItem(filter);
		fileList.setFilter(filter);
	}

	public void setPath(String path) {
		pathField.setText(path);
	}

	public void showReadOnly() {
		readOnlyBox.setVisible(true);
	}

	public void setMultiSelect() {
		multiSelect = true;
	}

	public String getSelectedPath() {
		return selectedPath;
	}

	public String[] getSelectedFiles() {
		return selectedFiles;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	// called when selection in directory tree is changed

	public void valueChanged(TreeSelectionEvent e) {
		// Resets the tree's counts, reloads the list for the new directory, and blanks the status
		// line; a single space keeps the label from collapsing to zero height.
		directoryTree.resetCounts();
		updatePathField();
		statusLabel.setText(" ");
	}

	// called when selection in files list is changed

	public void valueChanged(ListSelectionEvent e) {
		directoryTree.resetCounts();
		updateStatus();
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == openButton) {
			confirmSelection();
		}
		else if (e.getSource() == filterCombo) {
			// Changing the filter reloads the list through updatePathField, which also resets the
			// path field to the directory.
			FileFilter filter = (FileFilter)filterCombo.getSelectedItem();
			fileList.setFilter(filter);
			updatePathField();
		}
		else {
			super.actionPerformed(e);
		}
	}

	void confirmSelection() {
		if (multiSelect) {
			Object[] list = fileList.getSelectedValues();
			selectedFiles = new String[list.length];
			// Converts each selected File to its absolute path, in the same order as
			// getSelectedValues.
			for (int i = list.length; i-- > 0; ) {
				selectedFiles[i] = ((File)list[i]).getAbsolutePath();
			}
		}
		else {
			selectedPath = pathField.getText();
		}
		readOnly = readOnlyBox.isSelected();
		dispose();
	}

	// Hides and forgets any open context menu when the dialog loses focus.
	public void windowDeactivated(WindowEvent e) {
		if (popupMenu != null) {
			popupMenu.setVisible(false);
			popupMenu = null;
		}
	}

	// Keeps the directory header as wide as the tree's scroll pane so its buttons stay above the
	// tree while the divider moves; the height is kept.
	public void componentResized(ComponentEvent e) {
		Dimension d = directoryPanel.getSize();
		d.width = treeScroll.getWidth();
		directoryPanel.setPreferredSize(d);
		centerPanel.invalidate();
		topPanel.validate();
	}

	public void componentShown(ComponentEvent e) {
	}

	public void componentHidden(ComponentEvent e) {
	}

	public void componentMoved(ComponentEvent e) {
	}

	// Does nothing when no directory is selected; otherwise it shows the directory in the list and
	// sets the path field to its absolute path ending in the file system's separator, so
	// /data/docs becomes /data/docs/ when the separator is /.
	private void updatePathField() {
		TreePath selPath = directoryTree.getSelectionPath();
		if (selPath == null) {
			return;
		}
		File node = (File)selPath.getLastPathComponent();
		fileList.setCurrentDir(node);
		fileList.refresh();
		String path = node.getAbsolutePath();
		String separator = fileManager.getSeparator();
		if (!path.endsWith(separator)) {
			path += separator;
		}
		pathField.setText(path);
	}

	// With one file selected, the path field shows its path and the status line shows its size and
	// modification time; with several, the paths each followed by a space and their summed size,
	// so sizes 1000 and 2500 give a total of 3500; with none, both are blanked.
	private void updateStatus() {
		StringBuffer path = new StringBuffer();
		StringBuffer status = new StringBuffer();
		Object[] list = fileList.getSelectedValues();
		if (list.length == 1) {
			File file = (File)list[0];
			path.append(file.getAbsolutePath());
			status.append("File Size: " + CommonUtil.formatWithCommas(file.length()) + " bytes");
			status.append("    Modified: " + CommonUtil.formatDateTime(new Date(file.lastModified())));
		}
		else if (list.length >= 2) {
			int length = list.length;
			long size = 0;
			for (int i = 0; i < length; i++) {
				File file = (File)list[i];
				path.append(file.getAbsolutePath() + " ");
				size += file.length();
			}
			status.append(length + " files selected, Total size: " + CommonUtil.formatWithCommas(size) + " bytes");
		}
		if (!multiSelect) {
			// In single-select mode Open is enabled only for zero or one selected file, since the
			// path field then holds at most one path.
			openButton.setEnabled(list.length <= 1);
		}
		pathField.setText(path.toString());
		statusLabel.setText(status.toString() + " ");
	}

	// Replaces the status line with counts supplied by the caller; nothing is computed here.
	void showDirectoryInfo(int dirs, int files, long size) {
		StringBuffer status = new StringBuffer();
		status.append("Contains " + CommonUtil.formatWithCommas(dirs) + " subdirectories,  ");
		status.append(CommonUtil.formatWithCommas(files) + " files,  ");
		status.append(CommonUtil.formatWithCommas(size) + " bytes.");
		statusLabel.setText(status.toString());
	}

	// Stores one tree node as the only pending item with no source path, so a later paste copies
	// it.
	void setPendingNode(TreePath path) {
		pendingItems.clear();
		pendingItems.add(path.getLastPathComponent());
		pendingPath = null;
	}

	// Also records the node's parent path, marking the item for a move and giving the source
	// branch to refresh after pasting.
	void setPendingNodeWithPath(TreePath path) {
		pendingItems.clear();
		pendingItems.add(path.getLastPathComponent());
		pendingPath = SwingUtil.parentPath(path);
	}

	// Replaces the pending items with the given files for copying; wrapping Arrays.asList in a new
	// ArrayList lets pasteSelected remove from it and clear it.
	void setPendingItems(Object[] files) {
		pendingItems = new ArrayList(Arrays.asList(files));
		pendingPath = null;
	}

	// Marks the files for a move, using the tree's current selection, the directory the list
	// shows, as the source path.
	void setPendingItemsWithPath(Object[] files) {
		pendingItems = new ArrayList(Arrays.asList(files));
		pendingPath = directoryTree.getSelectionPath();
	}

	// True only while a move is pending, so items pending for a copy are never reported.
	boolean isPending(File file) {
		return pendingPath != null && pendingItems.contains(file);
	}

	// copies or moves the pending items into the selected directory
	void pasteSelected() throws IOException {
		// Returns at once when nothing is pending or no directory is selected.
		TreePath selPath = directoryTree.getSelectionPath();
		if (pendingItems.size() == 0 || selPath == null) {
			return;
		}
		File selNode = (File)selPath.getLastPathComponent();
		boolean expanded = directoryTree.isExpanded(selPath);
		// Drops any pending item that is the target directory or one of its ancestors, found by
		// walking up getParentFile from the target: pasting /a into /a/b drops /a. Walking from
		// the end keeps indexes valid after each remove.
		int i = pendingItems.size();
		while (i-- > 0) {
			File file = (File)pendingItems.get(i);
			File node = selNode;
			while (node != null) {
				if (node.equals(file)) {
					// selected directory inside copied/moved branch
					pendingItems.remove(i);
					break;
				}
				node = node.getParentFile();
			}
		}
		File[] files = (File[])pendingItems.toArray(new File[pendingItems.size()]);
		// A move clears the pending items, since the sources have moved; a copy keeps them, so the
		// same items can be pasted again.
		if (pendingPath != null) {
			fileManager.moveFiles(files, selNode);
			pendingItems.clear();
		}
		else {
			fileManager.copyFiles(files, selNode);
		}
		// After a move both the target and the source branch are refreshed; after a copy only the
		// target's structure is. Clearing pendingPath stops isPending from marking the moved
		// files.
		if (pendingPath != null) {
			directoryTree.fireNodesChanged(selPath, pendingPath);
			pendingPath = null;
		}
		else {
			directoryTree.fireStructureChanged(selPath);
		}
		// A refresh can collapse the target, so it is re-expanded if it was open, then reselected,
		// and the list and path field are reloaded.
		if (expanded && !directoryTree.isExpanded(selPath)) {
			directoryTree.expandPath(selPath);
		}
		directoryTree.setSelectionPath(selPath);
		directoryTree.requestFocus();
		updatePathField();
	}

	// Changes p in place: when up is set and the menu would pass the dialog's bottom edge, it is
	// raised by the menu height, so a 200-pixel menu at y 450 in a 600-high dialog opens at 250.
	// The menu is kept so windowDeactivated can hide it.
	void showPopup(Component source, AppMenu menu, Point p, boolean up) {
		// p - coordinates in source component
		directoryTree.resetCounts();
		Dimension d = getSize();
		Dimension m = menu.getPopupMenu().getPreferredSize();
		if (up && SwingUtilities.convertPoint(source, p, this).y + m.height > d.height) {
			p.y -= m.height;
		}
		menu.updateItems();
		popupMenu = menu.getPopupMenu();
		popupMenu.show(source, p.x, p.y);
		menu.requestFocus();
	}


	// Builds a top row of directory and filter headers with their buttons, the tree and list side
	// by side in a split pane, then the path label, read-only box, path field and status line,
	// with Open and Cancel stacked in the third column beside the last three rows.
	private void initComponents() {
		topPanel = new JPanel();
		directoryPanel = new JPanel();
		JLabel directoryLabel = new JLabel();
		directoryButtons = new JPanel();
		centerPanel = new JPanel();
		filterCombo = new JComboBox();
		buttonPanel = new JPanel();
		splitPane = new JSplitPane();
		treeScroll = new JScrollPane();
		directoryTree = new FileTree();
		JScrollPane scrollPane1 = new JScrollPane();
		fileList = new FileList();
		JLabel pathLabel = new JLabel();
		readOnlyBox = new JCheckBox();
		pathField = new JTextField();
		statusLabel = new JLabel();
		JPanel buttonsPanel = new JPanel();
		openButton = new JButton();
		cancelButton = new JButton();

		//======== this ========
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		setTitle("File Chooser");
		Container contentPane = getContentPane();
		contentPane.setLayout(new GridBagLayout());
		setBackground((Color)UIManager.getDefaults().get("Panel.background"));

		//======== topPanel ========
		{
			topPanel.setLayout(new BorderLayout(10, 0));

			//======== directoryPanel ========
			{
				directoryPanel.setLayout(new GridBagLayout());

				//---- directoryLabel ----
				directoryLabel.setText("Directory:");
				directoryLabel.setBorder(new EmptyBorder(new Insets(2, 0, 0, 0)));
				directoryPanel.add(directoryLabel, new GridBagConstraints(
					GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0,
					GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE,
					new Insets(0, 0, 0, 0), 0, 0));

				//======== directoryButtons ========
				{
					directoryButtons.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 0));
				}
				directoryPanel.add(directoryButtons, new GridBagConstraints(
					GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0,
					GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
					new Insets(0, 0, 0, 0), 0, 0));
			}
			topPanel.add(directoryPanel, BorderLayout.WEST);

			//======== centerPanel ========
			{
				centerPanel.setLayout(new GridBagLayout());

				//---- filterCombo ----
				filterCombo.setBorder(new EmptyBorder(new Insets(2, 0, 0, 0)));
				filterCombo.setMinimumSize(new Dimension(31, 16));
				centerPanel.add(filterCombo, new GridBagConstraints(
					GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0,
					GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE,
					new Insets(0, 0, 0, 0), 0, 0));

				//======== buttonPanel ========
				{
					buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 0));
				}
				centerPanel.add(buttonPanel, new GridBagConstraints(
					GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0,
					GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
					new Insets(0, 0, 0, 0), 0, 0));
			}
			topPanel.add(centerPanel, BorderLayout.CENTER);
		}
		contentPane.add(topPanel, new GridBagConstraints(
			GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 3, 1, 0.0, 0.0,
			GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL,
			new Insets(12, 12, 0, 12), 0, 0));

		//======== splitPane ========
		{
			// Extra width is shared equally, and both panes are laid out again while the divider
			// is dragged.
			splitPane.setResizeWeight(0.5);
			splitPane.setContinuousLayout(true);

			//======== treeScroll ========
			{
				// A minimum width of 180 on each side stops the divider from squeezing either pane
				// narrower.
				treeScroll.setMinimumSize(new Dimension(180, 22));

				//---- directoryTree ----
				directoryTree.setBorder(new EmptyBorder(new Insets(2, 2, 2, 2)));
				treeScroll.setViewportView(directoryTree);
			}
			splitPane.setLeftComponent(treeScroll);

			//======== scrollPane1 ========
			{
				scrollPane1.setMinimumSize(new Dimension(180, 22));
				scrollPane1.setViewportView(fileList);
			}
			splitPane.setRightComponent(scrollPane1);
		}
		// Row 1 takes all extra height with weighty 1.0, so the tree and list grow with the
		// dialog.
		contentPane.add(splitPane, new GridBagConstraints(0, 1, 3, 1, 0.0, 1.0,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH,
			new Insets(2, 12, 4, 12), 0, 0));

		//---- pathLabel ----
		pathLabel.setText("File Path:");
		contentPane.add(pathLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			new Insets(8, 12, 0, 0), 0, 0));

		//---- readOnlyBox ----
		readOnlyBox.setText("Read Only");
		contentPane.add(readOnlyBox, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
			GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE,
			new Insets(8, 0, 0, 12), 0, 0));
		contentPane.add(pathField, new GridBagConstraints(0, 3, 2, 1, 0.0, 0.0,
			GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
			new Insets(2, 12, 8, 12), 0, 0));

		//---- statusLabel ----
		statusLabel.setText(" ");
		contentPane.add(statusLabel, new GridBagConstraints(0, 4, 2, 1, 1.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
			new Insets(0, 12, 12, 12), 0, 0));

		//======== buttonsPanel ========
		{
			buttonsPanel.setLayout(new GridBagLayout());

			//---- openButton ----
			openButton.setText("Open");
			openButton.setPreferredSize(new Dimension(73, 26));
			buttonsPanel.add(openButton, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 4, 0), 0, 0));

			//---- cancelButton ----
			cancelButton.setText("Cancel");
			buttonsPanel.add(cancelButton, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
				new Insets(4, 0, 0, 0), 0, 0));
		}
		// Spans column 2 across rows 2 to 4, beside the path label, path field and status line.
		contentPane.add(buttonsPanel, new GridBagConstraints(2, 2, 1, 3, 0.0, 0.0,
			GridBagConstraints.NORTH, GridBagConstraints.NONE,
			new Insets(8, 8, 12, 12), 0, 0));
	}

	// Package-level fields, so other classes in this package can reach the dialog's components.
	JButton cancelButton;
	JButton openButton;
	JCheckBox readOnlyBox;
	JComboBox filterCombo;
	FileList fileList;
	FileTree directoryTree;
	JLabel statusLabel;
	JPanel buttonPanel;
	JPanel centerPanel;
	JPanel directoryButtons;
	JPanel directoryPanel;
	JPanel topPanel;
	JScrollPane treeScroll;
	JSplitPane splitPane;
	JTextField pathField;

}
