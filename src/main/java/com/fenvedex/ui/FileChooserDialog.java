/*
 * A Swing dialog for picking one or several files by browsing a directory tree on the left and a
 * file list on the right. Selecting a tree node loads that directory into the list and the path
 * field. Selecting list entries puts their paths, sizes and dates into the path field and status
 * line. A FileOperations model must be set through setModel before the dialog is used, because the
 * tree, the list, path building, pasting and dispose all call it. Pressing Open stores either the
 * path field text or the list selection, plus the read-only flag, and then disposes the dialog;
 * callers read the results through the getters.
 */
package com.fenvedex.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;
import java.awt.image.RGBImageFilter;
import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

/**
 * Listens to its own tree, list and split-pane tree scroller, and routes Open, filter and other
 * actions through a single actionPerformed.
 */
@SuppressWarnings("serial")
public final class FileChooserDialog extends BaseDialog implements
		ComponentListener, TreeSelectionListener, ListSelectionListener {

	/**
	 * Shared by the tree, the list, separator lookup and pasting, and closed in dispose.
	 */
	private FileOperations model;
	/**
	 * When true, Open collects the list selection into chosenPaths, and list updates never disable
	 * the Open button.
	 */
	private boolean multiSelect;
	/**
	 * Stays null until Open is pressed in single-select mode.
	 */
	private String chosenPath;
	/**
	 * Stays null until Open is pressed in multi-select mode; the order follows the list's
	 * getSelectedValues.
	 */
	private String[] chosenPaths;
	/**
	 * Captured from the check box at Open time, even when the box is hidden.
	 */
	private boolean readOnly;
	/**
	 * Last popup shown by showPopup, kept so that windowDeactivated can hide it.
	 */
	private JPopupMenu popupMenu;

	// Selection for File Actions:
	private ArrayList selectedFiles = new ArrayList(8);
	/**
	 * A non-null value means move mode: pasteSelected then moves instead of copying and also
	 * refreshes this path, and isFileSelected can return true only while it is set.
	 */
	private TreePath savedSelection;
	
	public FileChooserDialog(final Frame parent, final boolean modal) {
		super(parent, modal);

		// Must run first, because every component field used below is created there.
		initComponents();

		// Walks the combo's child components from last to first and removes their borders, so the
		// combo blends with the status-label background set next.
		int num = filterCombo.getComponentCount();
		while (num-- > 0) {
			Component component = filterCombo.getComponent(num);
			if (component instanceof JComponent) {
				((JComponent) component).setBorder(null);
			}
		}
		filterCombo.setBackground(statusLabel.getBackground());
		// The all-files filter goes in first; addFilter inserts at index 0, so later filters
		// appear above it.
		filterCombo.addItem(allFilesFilter());
		// Hidden until showReadOnlyCheck is called.
		readOnlyCheck.setVisible(false);
		dbButtons.add(CMD.DB_CREATE.createToolButton());
		dbButtons.add(CMD.DB_DELETE.createToolButton());
		dirButtons.add(CMD.DIR_CREATE.createToolButton());
		dirButtons.add(CMD.DIR_DELETE.createToolButton());
		fileTree.setActions(this);
		fileList.setListener(this);
		
		// Set default bounds
		Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
		// For example, a 1920x1080 screen gives a 1152x648 window placed at (384, 216).
		int width = (int) (size.width * 0.6);
		int height = (int) (size.height * 0.6);
		setBounds(((size.width - width) / 2), (((size.height - height) / 2)),
				width, height);
		// With a 1152-pixel-wide window the divider starts at (1152 - 34) / 2 = 559.
		splitPane.setDividerLocation(((width - 34) / 2));
		
		// A configured default path pre-fills the path field; a null path leaves it empty.
		String local = Config.get(null).getFileSettings().getDefaultPath();
		if (local != null) {
			setPathText(local);
		}

		// Register Listeners:
		treeScroll.addComponentListener(this);
		// Listeners are registered only after the combo is filled and the path set, so those setup
		// steps trigger no callbacks into this dialog.
		openButton.addActionListener(this);
		cancelButton.addActionListener(this);
		filterCombo.addActionListener(this);
		fileTree.addTreeSelectionListener(this);
		fileList.addListSelectionListener(this);
		((JComponent) getContentPane()).registerKeyboardAction(this, "ESC",
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
	}

	/**
	 * Closes the model before the window goes away. Any exception, including the one raised when
	 * setModel was never called, is printed so that disposal still happens.
	 */
	public void dispose() {
		try {
			model.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		super.dispose();
	}
	
	/**
	 * Passes the same model to the tree and the list; call this before showing the dialog.
	 */
	public void setModel(final FileOperations model) {
		this.model = model;
		fileTree.setFileModel(model);
		fileList.setFileOperations(model);
	}

	public void setOpenButtonText(final String text) {
		openButton.setText(text);
	}

	public void selectTreePath(final String path) {
		fileTree.selectPath(path);
	}

	/**
	 * Because the combo's action listener is already registered, selecting the new filter also
	 * runs actionPerformed, which reapplies it and refreshes the list from the tree selection.
	 */
	public void addFilter(final FileFilter filter) {
		filterCombo.insertItemAt(filter, 0);
		filterCombo.setSelectedItem(filter);
		fileList.setFilter(filter);
	}

	public void setPathText(final String path) {
		pathField.setText(path);
	}

	public void showReadOnlyCheck() {
		readOnlyCheck.setVisible(true);
	}

	public void enableMultiSelect() {
		multiSelect = true;
	}

	/**
	 * Holds the raw path field text: a directory path with a trailing separator, or a single file
	 * path.
	 */
	public String getChosenPath() {
		return chosenPath;
	}

	public String[] getChosenPaths() {
		return chosenPaths;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	// Implements TreeSelectionListener
	public void valueChanged(final TreeSelectionEvent e) {
		// Resets the tree scan before the list and path are rebuilt for the newly selected
		// directory.
		fileTree.resetScan();
		updatePathFromTree();
		// A single space instead of empty text keeps the status label's row height.
		statusLabel.setText(" ");
	}

	// Implements ListSelectionListener
	public void valueChanged(final ListSelectionEvent e) {
		fileTree.resetScan();
		updateFromList();
	}

	// Implements ActionListener
	public void actionPerformed(final ActionEvent e) {
		// Open goes to accept2. The filter combo reapplies its filter and relists the current
		// directory. Every other command, such as Cancel or the ESC keystroke, is passed to the
		// superclass.
		if (e.getSource() == openButton) {
			accept2();
		} else if (e.getSource() == filterCombo) {
			fileList.setFilter((FileFilter) filterCombo.getSelectedItem());
			updatePathFromTree();
		} else {
			super.actionPerformed(e);
		}
	}

	/**
	 * Records the result in the field for the current mode, then disposes the dialog, which also
	 * closes the model.
	 */
	void accept2() {
		if (multiSelect) {
			// An empty list selection yields a zero-length array, not null.
			Object[] selections = fileList.getSelectedValues();
			int num = selections.length;
			chosenPaths = new String[num];
			while (num-- > 0) {
				chosenPaths[num] = ((File) selections[num]).getAbsolutePath();
			}
		} else {
			chosenPath = pathField.getText();
		}
		readOnly = readOnlyCheck.isSelected();
		dispose();
	}

	/**
	 * Hides and drops any open popup when the dialog loses activation, so it does not float over
	 * other windows.
	 */
	public void windowDeactivated(final WindowEvent e) {
		if (popupMenu != null) {
			popupMenu.setVisible(false);
			popupMenu = null;
		}
	}

	/**
	 * Keeps the directory header exactly as wide as the tree scroller, so the header row stays
	 * aligned with the split pane below. It then re-lays out the north panel.
	 */
	public void componentResized(ComponentEvent e) {
		Dimension size = directoryPanel.getSize();
		size.width = treeScroll.getWidth();
		directoryPanel.setPreferredSize(size);
		filterPanel.invalidate();
		northPanel.validate();
	}

	public void componentShown(ComponentEvent e) {
	}

	public void componentHidden(ComponentEvent e) {
	}

	public void componentMoved(ComponentEvent e) {
	}

	/**
	 * Does nothing without a tree selection. Tree nodes are cast to File, and the model's
	 * separator is appended when missing. For example, with "/" as separator, "/home/user" becomes
	 * "/home/user/", while a root "/" stays unchanged.
	 */
	private void updatePathFromTree() {
		TreePath path = fileTree.getSelectionPath();
		if (path == null) return;
		File directory = (File) path.getLastPathComponent();
		fileList.setDirectory(directory);
		fileList.update();
		String text = directory.getAbsolutePath();
		String s = model.getSeparator();
		if (!text.endsWith(s)) {
			text += s;
		}
		pathField.setText(text);
	}

	/**
	 * With one file, the status shows its size and modification date. With two or more, the paths
	 * are joined with trailing spaces and the sizes summed; for example, files of 1000 and 24
	 * bytes report 2 files with a total of 1024. With none, both the path field and the status
	 * text are cleared.
	 */
	private void updateFromList() {
		StringBuffer sb = new StringBuffer();
		StringBuffer ss = new StringBuffer();
		Object[] selections = fileList.getSelectedValues();
		if (selections.length == 1) {
			File file = (File) selections[0];
			sb.append(file.getAbsolutePath());
			ss.append("File Size: " + EditorUtil.formatNumber(file.length()) + " bytes");
			ss.append("    Modified: " + EditorUtil.formatDate(new Date(file.lastModified())));
		} else if (selections.length >= 2) {
			int num = selections.length;
			long size = 0;
			for (int i=0; i<num; i++) {
				File file = (File) selections[i];
				sb.append(file.getAbsolutePath() + " ");
				size += file.length();
			}
			ss.append(num + " files selected, Total size: " + EditorUtil.formatNumber(size) + " bytes");
		}
		if (!multiSelect) {
			// In single-select mode Open is disabled whenever several entries are selected, since
			// the path field then holds more than one path.
			openButton.setEnabled(selections.length <= 1);
		}
		pathField.setText(sb.toString());
		statusLabel.setText(ss.toString() + " ");
	}

	void showDirectoryStats(final int dirs, final int files, final long size) {
		// Writes the directory counts and total byte size into the status line, each number
		// formatted through EditorUtil.
		statusLabel.setText("Contains " + EditorUtil.formatNumber(dirs) + " subdirectories,  "
				+ EditorUtil.formatNumber(files) + " files,  " + EditorUtil.formatNumber(size) + " bytes.");
	}

	//
	// File Actions Helpers:
	//
	
	void setTreeSelection(final TreePath selection) {
		// Copy mode: a single tree node becomes the selection, and any saved path is cleared.
		selectedFiles.clear();
		selectedFiles.add(selection.getLastPathComponent());
		savedSelection = null;
	}
	
	/**
	 * Stores a path for the selected node, which puts the next pasteSelected call in move mode.
	 */
	void setTreeSelectionWithCache(final TreePath selection) {
		selectedFiles.clear();
		selectedFiles.add(selection.getLastPathComponent());
		savedSelection = SwingHelper.copyPath(selection);
	}

	void setSelectedFiles(final Object[] files) {
		// Copies the array into a fresh list, so the removals in pasteSelected never touch the
		// caller's array.
		selectedFiles = new ArrayList(Arrays.asList(files));
		savedSelection = null;
	}
	
	void setSelectedFilesWithTree(final Object[] files) {
		selectedFiles = new ArrayList(Arrays.asList(files));
		// Move mode for list files; the current tree path is kept so that pasteSelected can
		// refresh it after the move. If no tree node is selected it stays null, and the paste
		// copies instead.
		savedSelection = fileTree.getSelectionPath();
	}
	
	boolean isFileSelected(final File file) {
		// Copy-mode selections always report false, so only files pending a move count as
		// selected.
		return (savedSelection != null) && selectedFiles.contains(file);
	}
	
	/**
	 * Pastes the held files into the directory selected in the tree, by moving or copying
	 * depending on savedSelection, then refreshes the tree and reselects the target.
	 */
	void pasteSelected() {
		TreePath current = fileTree.getSelectionPath();
		// Pastes nothing when nothing is held or no target directory is selected.
		if ((selectedFiles.size() == 0) || (current == null)) return;
		File parent = (File) current.getLastPathComponent();
		
		// The expansion state is remembered so it can be restored below if the structure refresh
		// collapses the node.
		boolean expanded = fileTree.isExpanded(current);
		
		// Drops any held file that is the target or one of its ancestors, which would otherwise be
		// pasted into itself. For example, holding /a with target /a/b walks /a/b, then /a, and
		// removes /a. The loop runs backwards so that remove(i) never shifts entries not yet
		// visited.
		for (int i=selectedFiles.size(); i-- > 0;) {
			File file = (File) selectedFiles.get(i);
			for (File temp = parent; temp != null; temp = temp.getParentFile()) {
				if (temp.equals(file)) {
					selectedFiles.remove(i);
					break;
				}
			}
		}
		
		File[] files = (File[]) selectedFiles.toArray(new File[selectedFiles.size()]);
		
		// A move empties the selection; a copy keeps it, so the same files can be pasted again
		// elsewhere.
		if (savedSelection != null) {
			model.moveFiles(files, parent);
			selectedFiles.clear();
		} else {
			model.copyFiles(files, parent);
		}
		
		if (savedSelection != null) {
			// After a move, both the target and the source path are refreshed. Clearing
			// savedSelection then returns to copy mode.
			fileTree.fireStructureChangedPair(current, savedSelection);
			savedSelection = null;
		} else {
			fileTree.fireStructureChanged(current);
		}
		
		if (expanded && !fileTree.isExpanded(current)) {
			fileTree.expandPath(current);
		}
		fileTree.setSelectionPath(current);
		fileTree.requestFocus();

		// Reloads the list and the path field from the reselected target, so the pasted files show
		// up.
		updatePathFromTree();
	}

	//
	// File Filters:
	//
	
	final static class FileNameFilter implements FileFilter {
		/**
		 * Shown in the combo through toString.
		 */
		private String description;
		private String[] extensions;
		FileNameFilter(final String desc, final String[] exts) {
			description = desc;
			extensions = exts;
		}
		/**
		 * A null extension array accepts everything. Otherwise the file name, directories
		 * included, must end with one of the extensions, case-sensitively: "index.htm" passes the
		 * HTML filter, but "PAGE.HTML" does not.
		 */
		public boolean accept(final File file) {
			if (extensions == null) return true;
			int i = extensions.length;
			while (i-- != 0) {
				if (file.getName().endsWith(extensions[i])) return true;
			}
			return false;
		}
		public String toString() {
			// The combo displays this text, padded with trailing spaces.
			return description + "    ";
		}
	}
	
	public static FileFilter allFilesFilter() {
		return new FileNameFilter("All Files (*.*):", null);
	}
	
	public static FileFilter odbFilesFilter() {
		return new FileNameFilter("ODB Files (*.odb):",
				new String[] { ".odb" });
	}

	public static FileFilter classFilesFilter() {
		return new FileNameFilter("Class Files (*.class):",
				new String[] { ".class" });
	}

	public static FileFilter htmlFilesFilter() {
		// Both suffixes are tried, and either one alone accepts a file.
		return new FileNameFilter("HTML Files (*.html; *.htm):",
				new String[] { ".htm", ".html" });
	}

	public static FileFilter xmlFilesFilter() {
		return new FileNameFilter("XML Files (*.xml):",
				new String[] { ".xml" });
	}

	//
	// Icon Lightener:
	//
	
	static final class LightenFilter extends RGBImageFilter {
		public LightenFilter() {
			// The result depends only on the colour, not on x or y, so the filter can be applied
			// to palette entries instead of every pixel.
			canFilterIndexColorModel = true;
		}
		/**
		 * Moves each colour channel halfway towards 255 and keeps alpha. For example, red 100
		 * becomes 100 + 155 / 2 = 177, 0 becomes 127, and 255 stays 255.
		 */
		public int filterRGB(int x, int y, int rgb) {
			int red = (rgb >> 16) & 0xff;
			int green = (rgb >> 8) & 0xff;
			int blue = rgb & 0xff;
			return (rgb & ~0xffffff) | (((red + (255-red)/2) << 16)
					| ((green + (255-green)/2) << 8) | ((blue + (255-blue)/2) << 0));
		}
	}
	
	/**
	 * Wraps the image's producer in the lightening filter and builds a new icon from the result;
	 * the source image is left unchanged.
	 */
	public static ImageIcon lightenIcon(final Image image) {
		LightenFilter filter = new LightenFilter();
		ImageProducer source = new FilteredImageSource(image.getSource(), filter);
		Image img = Toolkit.getDefaultToolkit().createImage(source);
		return new ImageIcon(img);
	}

	//
	// Popup Menu:
	//
	
	void showPopup(final Component comp, final PopupMenu menu, final Point pos,
			final boolean alignTop) {
		// Resets the tree scan before the popup takes focus.
		fileTree.resetScan();
		
		Dimension d1 = getSize();
		Dimension d2 = menu.getPopupMenu().getPreferredSize();
		// When alignTop is set and the menu would extend past the dialog's bottom edge, it opens
		// above the point instead. For example, with a dialog 600 high, a point at y 500 and a
		// menu 150 high, 650 > 600, so pos.y drops by 150. The caller's Point is changed in place.
		if (alignTop && (SwingUtilities.convertPoint(comp, pos, this).y
				+ d2.height) > d1.height) {
			pos.y -= d2.height;
		}
		
		menu.prepare();
		// Stored so that windowDeactivated can hide it later.
		popupMenu = menu.getPopupMenu();
		popupMenu.show(comp, pos.x, pos.y);
		menu.requestFocus();
	}
	
	
    /**
     * Lays out row 0 as the header across three columns and row 1 as the tree/list split pane,
     * which takes all extra height. Rows 2 to 4 hold the label and check box, the path field and
     * the status line, with the button column at column 2 spanning those rows.
     */
    private void initComponents() {
        java.awt.GridBagConstraints gridBagConstraints;

        northPanel = new javax.swing.JPanel();
        directoryPanel = new javax.swing.JPanel();
        javax.swing.JLabel jLabel;
        jLabel = new javax.swing.JLabel();
        dbButtons = new javax.swing.JPanel();
        filterPanel = new javax.swing.JPanel();
        filterCombo = new javax.swing.JComboBox<Object>();
        dirButtons = new javax.swing.JPanel();
        splitPane = new javax.swing.JSplitPane();
        treeScroll = new javax.swing.JScrollPane();
        fileTree = new com.fenvedex.ui.FileTree();
        javax.swing.JScrollPane jScrollPane1;
        jScrollPane1 = new javax.swing.JScrollPane();
        fileList = new com.fenvedex.ui.FileList();
        javax.swing.JLabel jLabel1;
        jLabel1 = new javax.swing.JLabel();
        readOnlyCheck = new javax.swing.JCheckBox();
        pathField = new javax.swing.JTextField();
        statusLabel = new javax.swing.JLabel();
        javax.swing.JPanel jPanel1;
        jPanel1 = new javax.swing.JPanel();
        openButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();

        getContentPane().setLayout(new java.awt.GridBagLayout());

        // The window's close button does nothing by default. main switches it to DISPOSE_ON_CLOSE.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("File Chooser");
        // Uses the look-and-feel panel colour as the window background.
        setBackground((java.awt.Color) javax.swing.UIManager.getDefaults().get("Panel.background"));
        northPanel.setLayout(new java.awt.BorderLayout(10, 0));

        directoryPanel.setLayout(new java.awt.GridBagLayout());

        jLabel.setText("Directory:");
        jLabel.setBorder(new javax.swing.border.EmptyBorder(new java.awt.Insets(2, 0, 0, 0)));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.SOUTHWEST;
        directoryPanel.add(jLabel, gridBagConstraints);

        dbButtons.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 5, 0));

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        directoryPanel.add(dbButtons, gridBagConstraints);

        // The directory header sits WEST, where componentResized sets its preferred width; the
        // filter header fills the centre.
        northPanel.add(directoryPanel, java.awt.BorderLayout.WEST);

        filterPanel.setLayout(new java.awt.GridBagLayout());

        filterCombo.setBorder(new javax.swing.border.EmptyBorder(new java.awt.Insets(2, 0, 0, 0)));
        filterCombo.setMinimumSize(new java.awt.Dimension(31, 16));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.SOUTHWEST;
        filterPanel.add(filterCombo, gridBagConstraints);

        dirButtons.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 5, 0));

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        filterPanel.add(dirButtons, gridBagConstraints);

        northPanel.add(filterPanel, java.awt.BorderLayout.CENTER);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.SOUTH;
        gridBagConstraints.insets = new java.awt.Insets(12, 12, 0, 12);
        getContentPane().add(northPanel, gridBagConstraints);

        // Extra width is shared equally between the tree and the list.
        splitPane.setResizeWeight(0.5);
        splitPane.setContinuousLayout(true);
        // Each side keeps at least 180 pixels, so dragging the divider cannot hide either pane.
        treeScroll.setMinimumSize(new java.awt.Dimension(180, 22));
        fileTree.setBorder(new javax.swing.border.EmptyBorder(new java.awt.Insets(2, 2, 2, 2)));
        treeScroll.setViewportView(fileTree);

        splitPane.setLeftComponent(treeScroll);

        jScrollPane1.setMinimumSize(new java.awt.Dimension(180, 22));
        jScrollPane1.setViewportView(fileList);

        splitPane.setRightComponent(jScrollPane1);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(2, 12, 4, 12);
        getContentPane().add(splitPane, gridBagConstraints);

        jLabel1.setText("File Path:");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(8, 12, 0, 0);
        getContentPane().add(jLabel1, gridBagConstraints);

        readOnlyCheck.setText("Read Only");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.SOUTHEAST;
        gridBagConstraints.insets = new java.awt.Insets(8, 0, 0, 12);
        getContentPane().add(readOnlyCheck, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
        gridBagConstraints.insets = new java.awt.Insets(2, 12, 8, 12);
        getContentPane().add(pathField, gridBagConstraints);

        statusLabel.setText(" ");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 12, 12, 12);
        getContentPane().add(statusLabel, gridBagConstraints);

        jPanel1.setLayout(new java.awt.GridBagLayout());

        openButton.setText("Open");
        // Fixed preferred size for Open; the HORIZONTAL fill makes Cancel match its width in the
        // button column.
        openButton.setPreferredSize(new java.awt.Dimension(73, 26));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.SOUTH;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 4, 0);
        jPanel1.add(openButton, gridBagConstraints);

        cancelButton.setText("Cancel");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
        gridBagConstraints.insets = new java.awt.Insets(4, 0, 0, 0);
        jPanel1.add(cancelButton, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridheight = 3;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
        gridBagConstraints.insets = new java.awt.Insets(8, 8, 12, 12);
        // The button panel spans rows 2 to 4 in column 2, to the right of the path and status
        // rows.
        getContentPane().add(jPanel1, gridBagConstraints);

    }

    /**
     * These fields are package-visible and created only in initComponents.
     */
    javax.swing.JButton cancelButton;
    javax.swing.JButton openButton;
    javax.swing.JCheckBox readOnlyCheck;
    javax.swing.JComboBox filterCombo;
    FileList fileList;
    FileTree fileTree;
    javax.swing.JLabel statusLabel;
    javax.swing.JPanel dirButtons;
    javax.swing.JPanel filterPanel;
    javax.swing.JPanel dbButtons;
    javax.swing.JPanel directoryPanel;
    javax.swing.JPanel northPanel;
    javax.swing.JScrollPane treeScroll;
    javax.swing.JSplitPane splitPane;
    javax.swing.JTextField pathField;

	/**
	 * Runs the dialog stand-alone with a fresh model and the ODB filter. Because the dialog is
	 * modal, setVisible returns only after it is disposed, and then the JVM exits.
	 */
	public static void main(String[] args) {
		FileChooserDialog dialog = new FileChooserDialog(null, true);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.setModel(new FileOperations());
		dialog.selectTreePath("local-selected-path");
		dialog.addFilter(odbFilesFilter());
		dialog.showReadOnlyCheck();
		dialog.setVisible(true);
		System.exit(0);
	}

}
