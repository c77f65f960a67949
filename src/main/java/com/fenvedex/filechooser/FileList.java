/*
 * Shows the non-directory files of one directory, local or remote, as a Swing list, and offers
 * file commands on them through key bindings and a right-click menu. Each command goes through
 * handle(), which first checks accepts(); clipboard work is handed to the owning
 * FileChooserDialog, and file changes go to the FileSystem. After each change, refresh() rebuilds
 * the list from currentDir. Renaming overlays a text field on the selected row, and finishRename()
 * is the only place that applies or drops the edit. The listener, file system and directory must
 * be set through the setters before commands or refresh() are used.
 */
package com.fenvedex.filechooser;

import com.fenvedex.client.ExplorerWindow;
import com.fenvedex.files.FileSystem;
import com.fenvedex.protocol.client.RemoteFile;
import com.fenvedex.ui.CommonUtil;
import com.fenvedex.ui.SwingUtil;
import com.fenvedex.ui.action.ActionHandler;
import com.fenvedex.ui.action.CommandAction;
import com.fenvedex.ui.mainwindow.AppMenu;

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
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

/**
 * A list of File items that also acts as its own mouse listener, F2 handler and command handler,
 * so every menu item and key binding ends up in handle() or startRename().
 */
public class FileList extends JList implements ActionListener, MouseListener, ActionHandler {

    /**
     * Pixels by which the rename field is shifted right and narrowed, leaving the start of the row
     * uncovered.
     */
    private static final int INDENT = 16;

    /**
     * The dialog that owns the list; it holds the pending cut/copy items, performs paste and
     * confirmation, and shows the popup menu. Mouse handling does nothing while it is null.
     */
    private FileChooserDialog listener;
    private FileSystem fileSystem;
    private File currentDir;
    private FileFilter filter;

    /**
     * A single reusable editor; it is added to this list only while a rename is in progress.
     */
    private RenameField renameField = new RenameField(this);

    /**
     * The six actions share this list as their handler, so handle() tells them apart by reference.
     * Only delete, cut, copy and paste get key bindings in the constructor.
     */
    CommandAction newAction = new CommandAction("New Database...", (char) 0, null, "newDB", "Create a new database file", this);
    CommandAction cutAction = new CommandAction("Cut", (char) 0, CommandAction.ctrlKeyStroke(KeyEvent.VK_X), "cut", "Cut the selected file and moves it to the clipboard", this);
    CommandAction copyAction = new CommandAction("Copy", (char) 0, CommandAction.ctrlKeyStroke(KeyEvent.VK_C), "copy", "Copy the selected file to the clipboard", this);
    CommandAction pasteAction = new CommandAction("Paste", (char) 0, CommandAction.ctrlKeyStroke(KeyEvent.VK_V), "paste", "Paste clipboard content into the selected directory", this);
    CommandAction deleteAction = new CommandAction("Delete", (char) 0, CommandAction.plainKeyStroke(KeyEvent.VK_DELETE), "delete", "Delete the selected file", this);
    CommandAction renameAction = new CommandAction("Rename...", (char) 0, null, null, "Rename the selected file", this);

    public FileList() {
        init();
        setCellRenderer(new FileCellRenderer(this));
        setLayout(null);	// Allow popup edit

        deleteAction.bindKey(this);
        cutAction.bindKey(this);
        copyAction.bindKey(this);
        pasteAction.bindKey(this);
        addMouseListener(this);

        // F2 starts a rename; actionPerformed() matches it by the command string "F2".
        registerKeyboardAction(this, "F2", KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), WHEN_FOCUSED);
    }

    public void setListener(FileChooserDialog listener) {
        this.listener = listener;
    }

    public void setFileSystem(FileSystem fileSystem) {
        this.fileSystem = fileSystem;
    }

    public void setCurrentDir(File currentDir) {
        this.currentDir = currentDir;
    }

    public void setFilter(FileFilter filter) {
        this.filter = filter;
    }

    /**
     * Ignores any action that accepts() rejects, so the branches below can assume a current
     * directory (new, paste) or a non-null selection (the rest).
     */
    public void handle(CommandAction action) throws IOException {
        if (!accepts(action)) {
            return;
        }

        if (action == newAction) {
            // Creates the file, reloads the list, selects the new file and opens the rename field
            // on it at once.
            File file = fileSystem.createDatabaseFile(currentDir);
            refresh();
            setSelectedValue(file, true);
            startRename();
        } else if (action == cutAction) {
            // Cut differs from copy by passing the path variant, and it repaints so the renderer
            // picks up the new pending state in its icons.
            listener.setPendingItemsWithPath(getSelectedValues());
            repaint();
        } else if (action == copyAction) {
            listener.setPendingItems(getSelectedValues());
        } else if (action == pasteAction) {
            listener.pasteSelected();
        } else if (action == deleteAction) {
            // Nothing is deleted unless the user answers Yes.
            if (SwingUtil.showOptionDialog(ExplorerWindow.getFrame(),
                    "Delete selected file[s] ?", "File Deletion",
                    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
                return;
            }

            Object[] selection = getSelectedValues();
            File[] files = new File[selection.length];
            // JList returns an Object[], and the file system wants a File[], so the elements are
            // copied into a typed array.
            System.arraycopy(selection, 0, files, 0, selection.length);

            // The refresh runs in finally so the list shows what is left on disk even when
            // deleting stops partway with an IOException.
            try {
                fileSystem.deleteFiles(files);
            } finally {
                refresh();
            }
        } else if (action == renameAction) {
            startRename();
        }
    }

    /**
     * New and Paste need only a current directory; every other command needs at least one selected
     * file.
     */
    public boolean accepts(CommandAction action) {
        if (action == newAction || action == pasteAction) {
            return currentDir != null;
        } else {
            return getSelectedValue() != null;
        }
    }

    public void actionPerformed(ActionEvent event) {
        if ("F2".equals(event.getActionCommand())) {
            startRename();
        }
    }

    /**
     * JList.locationToIndex returns the nearest row and is negative only for an empty list, so a
     * double click anywhere in a non-empty list confirms.
     */
    public void mouseClicked(MouseEvent event) {
        if (listener != null && event.getClickCount() >= 2) {
            int index = locationToIndex(event.getPoint());
            if (index >= 0) {
                listener.confirmSelection();
            }
        }
    }

    public void mousePressed(MouseEvent event) {
        // isMetaDown is also true for a right-button press, which covers platforms where the popup
        // trigger comes on release.
        if (listener != null && (event.isPopupTrigger() || event.isMetaDown())) {
            Point point = event.getPoint();
            int i = locationToIndex(point);
            // A right click on an unselected row selects only that row, while a right click inside
            // an existing multi-selection keeps it.
            if (i >= 0 && !isSelectedIndex(i)) {
                setSelectedIndex(i);
            }
            // With an empty list, the selection is cleared, so accepts() then rejects every
            // command except New and Paste.
            if (i < 0) {
                getSelectionModel().clearSelection();
            }

            // The menu is rebuilt on every right click from the shared action objects.
            AppMenu menu = new AppMenu("", (char) 0, null);
            menu.addAction(newAction);
            menu.addSeparator();
            menu.addAction(cutAction);
            menu.addAction(copyAction);
            menu.addAction(pasteAction);
            menu.addAction(deleteAction);
            menu.addSeparator();
            menu.addAction(renameAction);

            listener.showPopup(this, menu, point, true);
        }
    }

    public void mouseEntered(MouseEvent event) {
    }

    public void mouseExited(MouseEvent event) {
    }

    public void mouseReleased(MouseEvent event) {
    }

    /**
     * Rebuilds the model from currentDir and keeps the filter, which may be null to accept all.
     * Remote entries are only filtered, while local entries must also not be directories.
     */
    public void refresh() {
        ArrayList list = new ArrayList();
        if (currentDir instanceof RemoteFile) {
            File[] files = ((RemoteFile) currentDir).getFiles();
            for (File file : files) {
                if (filter == null || filter.accept(file)) {
                    list.add(file);
                }
            }
        } else {
            // File.list() returns null when the directory cannot be read, which yields an empty
            // list.
            String[] names = currentDir.list();
            if (names != null) {
                for (String name : names) {
                    File file = new File(currentDir, name);
                    if (!file.isDirectory() && (filter == null || filter.accept(file))) {
                        list.add(file);
                    }
                }
            }
        }
        // Sorting relies on File being Comparable by pathname, so rows come out in path order.
        Collections.sort(list);

        setListData(list.toArray());
    }

    /**
     * Draws each file with an icon chosen by its extension, and uses a separate variant when the
     * dialog reports the file as pending.
     */
    static class FileCellRenderer extends DefaultListCellRenderer implements Serializable {

        private ImageIcon fileIcon;
        private ImageIcon classIcon;
        private ImageIcon dbIcon;
        private ImageIcon selectedFileIcon;
        private ImageIcon selectedClassIcon;
        private ImageIcon selectedDbIcon;

        private final FileList fileList;

        /**
         * Each base icon gets a variant made from its image by
         * FileChooserDialog.createDisabledIcon, for pending files.
         */
        FileCellRenderer(FileList fileList) {
            this.fileList = fileList;
            fileIcon = CommonUtil.loadIcon("file.gif");
            classIcon = CommonUtil.loadIcon("classFile.gif");
            dbIcon = CommonUtil.loadIcon("db.gif");
            selectedFileIcon = FileChooserDialog.createDisabledIcon(
                    fileIcon.getImage());
            selectedClassIcon = FileChooserDialog.createDisabledIcon(
                    classIcon.getImage());
            selectedDbIcon = FileChooserDialog.createDisabledIcon(
                    dbIcon.getImage());
        }

        public Component getListCellRendererComponent(JList list, Object value,
                int index, boolean isSelected, boolean cellHasFocus) {

            Component cell = super.getListCellRendererComponent(list, value,
                    index, isSelected, cellHasFocus);
            // Values that are not files keep the default rendering.
            if (!(value instanceof File)) {
                return cell;
            }
            File file = (File) value;
            ((JLabel) cell).setText(file.getName());

            String fileName = file.getName();
            // Here "selected" means pending in the dialog's clipboard, not selected in the list.
            boolean selected = (fileList.listener != null && fileList.listener.isPending(file));
            ImageIcon icon;
            // For example "sales.odb" gets the database icon, "Main.class" the class icon, and
            // "notes.txt" the plain file icon.
            if (fileName.endsWith(".odb")) {
                icon = selected ? selectedDbIcon : dbIcon;
            } else if (fileName.endsWith(".class")) {
                icon = selected ? selectedClassIcon : classIcon;
            } else {
                icon = selected ? selectedFileIcon : fileIcon;
            }

            // The default label is wrapped in a new panel on each call, with the icon to its west.
            JPanel panel = new JPanel();
            panel.setLayout(new BorderLayout());
            panel.add(new JLabel(icon), BorderLayout.WEST);
            panel.add(cell, BorderLayout.CENTER);
            return panel;
        }
    }

    /**
     * Shows the rename field over the selected row, filled with the current name and fully
     * selected. It does nothing when there is no selection.
     */
    public void startRename() {
        File file = (File) getSelectedValue();
        if (file == null) {
            return;
        }

        renameField.setText(file.getName());
        renameField.selectedFile = file;

        int index = getSelectedIndex();
        if (index < 0) {
            index = 0;
        }
        // The row's bounds are clipped to the visible area so the field stays within the viewport.
        Rectangle bounds = getCellBounds(index, index).intersection(
                getVisibleRect());
        bounds.x += INDENT;
        bounds.width -= INDENT;
        renameField.setBounds(bounds);

        // This works because the constructor sets a null layout, so the list keeps the bounds set
        // above.
        add(renameField);
        renameField.setVisible(true);
        renameField.requestFocus();
        renameField.selectAll();
    }

    /**
     * A null name cancels the edit. Enter, Escape and focus loss all call this method, and hiding
     * the field first makes any later call return early, so one edit is applied at most once.
     */
    public void finishRename(String name) {
        if (!renameField.isVisible()) {
            return;
        }
        renameField.setVisible(false);
        if (name == null) {
            return;
        }

        try {
            // A name without a dot gets ".odb" appended, so "sales" becomes "sales.odb", while
            // "sales.bak" stays as typed.
            if (name.indexOf('.') < 0) {
                name = name + ".odb";
            }
            // An unchanged name skips the rename; otherwise the list is reloaded and the renamed
            // file is selected again.
            if (!renameField.selectedFile.getName().equals(name)) {
                File newFile = fileSystem.renameFile(renameField.selectedFile, name);
                refresh();
                setSelectedValue(newFile, true);
                requestFocus();
            }
        } catch (IOException e) {
            ExplorerWindow.showError("File Operation Error", e);
        }
    }

    /**
     * The inline editor; Enter commits, Escape cancels and returns focus to the list, and losing
     * focus commits.
     */
    private static class RenameField extends JTextField implements FocusListener, ActionListener {

        /**
         * The file being renamed, set by startRename() before the field is shown.
         */
        File selectedFile;
        private final FileList fileList;

        RenameField(FileList fileList) {
            this.fileList = fileList;
            setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(Color.black, 1),
                    BorderFactory.createEmptyBorder(1, 1, 1, 1)));
            addFocusListener(this);
            registerKeyboardAction(this, "ENTER", KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), WHEN_FOCUSED);
            registerKeyboardAction(this, "ESC", KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), WHEN_FOCUSED);
        }

        public void actionPerformed(ActionEvent e) {
            if ("ENTER".equals(e.getActionCommand())) {
                fileList.finishRename(getText());
            } else if ("ESC".equals(e.getActionCommand())) {
                fileList.finishRename(null);
                fileList.requestFocus();
            }
        }

        public void focusGained(FocusEvent e) {
        }

        /**
         * Clicking elsewhere commits the typed text rather than discarding it.
         */
        public void focusLost(FocusEvent e) {
            fileList.finishRename(getText());
        }
    }

    private void init() {
    }
}
