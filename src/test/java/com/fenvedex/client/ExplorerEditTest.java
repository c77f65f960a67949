package com.fenvedex.client;

import static org.junit.Assert.*;

import com.fenvedex.meta.UserClassMeta;
import com.fenvedex.queryform.assist.ClassBrowserPanel;
import com.fenvedex.queryform.assist.QueryPanel;
import com.fenvedex.ui.table.ObjectTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.jdo.PersistenceManager;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListModel;

import org.junit.After;
import org.junit.Test;

import testpc.GuiItem;

/** Issue 10: the class and database tabs, the Edit menu and the table editors on a new database. */
public class ExplorerEditTest {

    @After
    public void tearDown() throws Exception {
        Gui.stop();
    }

    private static ExplorerWindow startWith(GuiItem item) throws Exception {
        ExplorerWindow w = Gui.start(Gui.newDbFile().getPath());
        w.getDatabaseSession().getPersistenceManager().makePersistent(item);
        Gui.run(w.saveChangesAction);
        return w;
    }

    private static List<Object> items(ListModel m) {
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < m.getSize(); i++) list.add(m.getElementAt(i).toString());
        return list;
    }

    @Test
    public void classTabListsClassesAndFields() throws Exception {
        startWith(new GuiItem("c", 1));
        ClassBrowserPanel panel = Gui.find(ExplorerWindow.getFrame().getContentPane(), ClassBrowserPanel.class);
        JList classes = Gui.find(panel, JList.class);
        int index = items(classes.getModel()).indexOf("testpc.GuiItem");
        assertTrue(items(classes.getModel()).toString(), index >= 0);
        Gui.onEdt(() -> classes.setSelectedIndex(index));
        JTable fields = Gui.find(panel, JTable.class);
        List<Object> names = new ArrayList<Object>();
        for (int r = 0; r < fields.getRowCount(); r++) names.add(fields.getValueAt(r, 1));
        assertTrue(names.toString(), names.containsAll(Arrays.asList("name", "count", "ref", "items")));
    }

    @Test
    public void createRootFromEditMenu() throws Exception {
        ExplorerWindow w = startWith(new GuiItem("r", 1));
        Gui.answer(d -> {
            Gui.find(d, JTextField.class).setText("root1");
            JTree tree = Gui.find(d, JTree.class);
            for (int r = 0; r < tree.getRowCount(); r++)
                if ("testpc.*".equals(tree.getPathForRow(r).getLastPathComponent().toString())) tree.setSelectionRow(r);
            Gui.click(d, "OK");
        });
        assertTrue(Gui.accepts(w.createRootAction));
        Gui.run(w.createRootAction);
        QueryPanel dbTab = Gui.find(ExplorerWindow.getFrame().getContentPane(), QueryPanel.class);
        assertTrue(items(Gui.find(dbTab, JList.class).getModel()).contains("root1"));
        Gui.run(w.saveChangesAction);
        assertTrue(w.getRootObject("root1") instanceof GuiItem);
    }

    @Test
    public void tableEditIsSavedAndBadTextIsRefused() throws Exception {
        GuiItem item = new GuiItem("e", 1);
        ExplorerWindow w = startWith(item);
        PersistenceManager pm = w.getDatabaseSession().getPersistenceManager();
        UserClassMeta meta = (UserClassMeta) w.getDatabaseSession().getStore().getHandleForName("testpc.GuiItem", false);
        Gui.onEdt(() -> w.openExtentView(meta, 1));
        JTable table = Gui.find(w.getDesktop(), ObjectTable.class);
        int col = table.getColumnModel().getColumnIndex("count");
        Gui.onEdt(() -> table.setValueAt(Integer.valueOf(7), 0, col));
        Gui.run(w.saveChangesAction);
        pm.refresh(item);
        assertEquals(7, item.getCount());

        boolean[] stopped = new boolean[1];
        Gui.onEdt(() -> {
            table.editCellAt(0, col);
            ((JTextField) table.getEditorComponent()).setText("x");
            stopped[0] = table.getCellEditor().stopCellEditing();
        });
        assertFalse(stopped[0]);
        assertFalse(w.hasChanges());
    }
}
