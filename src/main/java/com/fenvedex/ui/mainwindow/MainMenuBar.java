/*
 * Assembles the main window's menu bar from command actions held on ExplorerWindow.instance, so
 * that instance must already exist when the bar is built. File, Tools and Help always appear; Edit
 * and Window are added only in advanced mode, keeping the File, Edit, Tools, Window, Help order.
 * Every menu is an AppMenu, which re-evaluates item enablement when opened. Two menus are rebuilt
 * on demand: the recent-files submenu repopulates from settings on each open, and the Window menu
 * hands itself to the desktop to rebuild its window list.
 */
package com.fenvedex.ui.mainwindow;

import com.fenvedex.client.ExplorerWindow;
import com.fenvedex.settings.EnvironmentSettings;
import com.fenvedex.ui.CommonUtil;
import com.fenvedex.ui.action.CommandAction;
import com.fenvedex.ui.desktop.DesktopWindowManager;

import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.JMenuBar;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

public final class MainMenuBar extends JMenuBar {

    /**
     * isAdvanced adds the Edit and Window menus; the order of these add calls is the left-to-right
     * order on the bar.
     */
    public MainMenuBar(final boolean isAdvanced) {
        add(createFileMenu());
        if (isAdvanced) {
            add(createEditMenu());
        }
        add(createToolsMenu());
        if (isAdvanced) {
            add(createWindowMenu());
        }
        add(createHelpMenu());
    }

    /**
     * Separators group opening and closing, saving, class loading, recent files and exit.
     */
    private AppMenu createFileMenu() {
        final AppMenu menu = new AppMenu("File", KeyEvent.VK_F, getFont());
        menu.addAction(ExplorerWindow.instance.openLocalAction);
        menu.addAction(ExplorerWindow.instance.openRemoteAction);
        menu.addAction(ExplorerWindow.instance.refreshDataAction);
        menu.addAction(ExplorerWindow.instance.closeAction);
        menu.addSeparator();
        menu.addAction(ExplorerWindow.instance.saveChangesAction);
        menu.addAction(ExplorerWindow.instance.saveAsAction);
        menu.addAction(ExplorerWindow.instance.discardChangesAction);
        menu.addSeparator();
        menu.addAction(ExplorerWindow.instance.loadClassesAction);
        menu.addSeparator();
        menu.add(createRecentFilesMenu());
        menu.addSeparator();
        menu.addAction(ExplorerWindow.instance.exitAction);
        return menu;
    }

    /**
     * Starts empty; its items are created only when the submenu opens. The empty icon and shared
     * margin line its text up with sibling ActionMenuItems.
     */
    private AppMenu createRecentFilesMenu() {
        final AppMenu recentFiles = new AppMenu("Recent Local Files", KeyEvent.VK_F, getFont());
        recentFiles.addMenuListener(new RecentFilesMenuListener());
        recentFiles.setIcon(CommonUtil.getEmptyIcon());
        recentFiles.setMargin(ActionMenuItem.menuMargin);
        return recentFiles;
    }

    /**
     * Rebuilds the recent-files submenu on every open so it reflects the current settings list
     * rather than the list at startup.
     */
    private class RecentFilesMenuListener implements MenuListener {
        @Override
        public void menuSelected(final MenuEvent e) {
            final AppMenu recentFiles = (AppMenu) e.getSource();
            // Clearing first keeps repeated openings from stacking duplicate entries.
            recentFiles.removeAll();
            final ArrayList paths = EnvironmentSettings.getInstance().getRecentLocalPaths();
            final int count = paths.size();
            // For paths a and b the items read "1 a" and "2 b"; an empty list leaves the submenu
            // empty.
            for (int i = 0; i < count; i++) {
                recentFiles.addAction(new RecentFileItem(MainMenuBar.this, i, (String) paths.get(i), indexToMnemonic(i)));
            }
        }
        @Override
        public void menuDeselected(final MenuEvent e) {}
        @Override
        public void menuCanceled(final MenuEvent e) {}
    }

    // Maps positions 0..8 to '1'..'9' and position 9 to '0'; others get no mnemonic
    private static char indexToMnemonic(final int index) {
        return (char) (index <= 8 ? ('1' + index) : (index == 9 ? '0' : 0));
    }

    /**
     * Action for one recent path: its label is the mnemonic character, a space and the path, and
     * running it reopens that path.
     */
    private static class RecentFileItem extends CommandAction {
        private String fileName;
        private final MainMenuBar menuBar;
        RecentFileItem(final MainMenuBar menuBar, final int index, final String fileName, final char mnemonic) {
            super(mnemonic + " " + fileName, mnemonic, null, null, "Open " + fileName, null);
            this.menuBar = menuBar;
            this.fileName = fileName;
        }
        /**
         * Reopens the stored path through openDatabase with the fixed false and null arguments
         * shown.
         */
        public void run() {
            ExplorerWindow.instance.openDatabase(this.fileName, false, null, null, false);
        }
    }

    /**
     * Built only in advanced mode. Groups clipboard and naming actions, value editing, object
     * creation, then the Move Element submenu.
     */
    private AppMenu createEditMenu() {
        final AppMenu menu = new AppMenu("Edit", KeyEvent.VK_E, getFont());
        menu.addAction(ExplorerWindow.instance.cutAction);
        menu.addAction(ExplorerWindow.instance.copyAction);
        menu.addAction(ExplorerWindow.instance.pasteAction);
        menu.addAction(ExplorerWindow.instance.deleteAction);
        menu.addAction(ExplorerWindow.instance.renameAction);
        menu.addSeparator();
        menu.addAction(ExplorerWindow.instance.editMultiLineAction);
        menu.addAction(ExplorerWindow.instance.setReferenceAction);
        menu.addSeparator();
        menu.addAction(ExplorerWindow.instance.createRootAction);
        menu.addAction(ExplorerWindow.instance.constructObjectsAction);
        menu.addAction(ExplorerWindow.instance.addToAction);
        menu.add(createMoveElementMenu());
        return menu;
    }

    /**
     * Submenu of element-reordering actions; like the recent-files menu it uses the empty icon and
     * shared margin to align with plain items.
     */
    private AppMenu createMoveElementMenu() {
        final AppMenu menu = new AppMenu("Move Element", KeyEvent.VK_V, getFont());
        menu.setIcon(CommonUtil.getEmptyIcon());
        menu.setMargin(ActionMenuItem.menuMargin);
        menu.addAction(ExplorerWindow.instance.moveToTopAction);
        menu.addAction(ExplorerWindow.instance.moveBackwardAction);
        menu.addAction(ExplorerWindow.instance.moveForwardAction);
        menu.addAction(ExplorerWindow.instance.moveToBottomAction);
        menu.addAction(ExplorerWindow.instance.moveToPositionAction);
        return menu;
    }

    /**
     * Present in both modes: XML transfer, server actions, and maintenance actions such as
     * rebuilding extents and indexes, then options.
     */
    private AppMenu createToolsMenu() {
        final AppMenu toolsMenu = new AppMenu("Tools", KeyEvent.VK_T, getFont());
        toolsMenu.addAction(ExplorerWindow.instance.exportXmlAction);
        toolsMenu.addAction(ExplorerWindow.instance.importXmlAction);
        toolsMenu.addSeparator();
        toolsMenu.addAction(ExplorerWindow.instance.startServerAction);
        toolsMenu.addAction(ExplorerWindow.instance.uploadToServerAction);
        toolsMenu.addAction(ExplorerWindow.instance.downloadFromServerAction);
        toolsMenu.addSeparator();
        toolsMenu.addAction(ExplorerWindow.instance.rebuildAllExtentsAction);
        toolsMenu.addAction(ExplorerWindow.instance.rebuildAllIndexesAction);
        toolsMenu.addAction(ExplorerWindow.instance.startGarbageCollectorAction);
        toolsMenu.addAction(ExplorerWindow.instance.stopThreadAction);
        toolsMenu.addSeparator();
        toolsMenu.addAction(ExplorerWindow.instance.optionsAction);
        return toolsMenu;
    }

    /**
     * Built only in advanced mode. Its fixed actions come from ExplorerWindow and from the desktop
     * window manager returned by getSidePanel; the list of open windows is supplied when the menu
     * opens.
     */
    private AppMenu createWindowMenu() {
        final AppMenu windowMenu = new AppMenu("Window", KeyEvent.VK_W, getFont());
        windowMenu.addMenuListener(new WindowMenuListener());
        windowMenu.addAction(ExplorerWindow.instance.focusSelectionAction);
        windowMenu.addAction(ExplorerWindow.instance.openBrowserWindowAction);
        windowMenu.addAction(ExplorerWindow.instance.openTableWindowAction);
        windowMenu.addSeparator();
        final DesktopWindowManager manager = ExplorerWindow.getFrame().getSidePanel();
        windowMenu.addAction(manager.cascadeItem);
        windowMenu.addAction(manager.tileHorizontalItem);
        windowMenu.addAction(manager.tileVerticalItem);
        windowMenu.addAction(manager.closeAllItem);
        windowMenu.addSeparator();
        windowMenu.addAction(manager.windowsItem);
        return windowMenu;
    }

    /**
     * Passes the opened menu to the desktop so its window entries can be rebuilt each time the
     * menu is shown.
     */
    private class WindowMenuListener implements MenuListener {
        @Override
        public void menuSelected(final MenuEvent e) {
            ExplorerWindow.instance.getDesktop().rebuildWindowMenu((AppMenu) e.getSource());
        }
        @Override
        public void menuDeselected(final MenuEvent e) {}
        @Override
        public void menuCanceled(final MenuEvent e) {}
    }

    private AppMenu createHelpMenu() {
        final AppMenu helpMenu = new AppMenu("Help", KeyEvent.VK_H, getFont());
        helpMenu.addAction(ExplorerWindow.instance.aboutAction);
        return helpMenu;
    }
}
