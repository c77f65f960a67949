/*
 * Manages a single open database session for the explorer. open builds a JPA EntityManagerFactory
 * from a URL, begins a transaction and fetches the Storage. close rolls back and releases
 * everything, then refreshes the UI. commit and rollback immediately begin a fresh transaction, so
 * an open session always has one active. resolveValue expands deferred placeholder nodes, by kind,
 * into tree nodes built from storage data.
 */
package com.fenvedex.ui;

import java.util.Properties;

import javax.jdo.PersistenceManager;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.FlushModeType;
import javax.persistence.Persistence;
import javax.persistence.metamodel.Metamodel;
import javax.swing.JOptionPane;

public final class DatabaseConnection {
    private final Explorer explorer;
    private EntityManagerFactory entityManagerFactory;
    private EntityManager entityManager;
    private Storage storage;
    /**
     * A non-null name is what isOpen tests, so this field doubles as the open flag.
     */
    private String databaseName;
    private boolean editable;

    DatabaseConnection(Explorer explorer) {
        this.explorer = explorer;
    }

    public boolean open(String databaseName, boolean editable, String user, String password, boolean silent) {
        // Opening over an open session first tries a normal close. If the user cancels the save
        // prompt, nothing changes and open returns false.
        if (isOpen() && !close(false)) {
            return false;
        }
        String url = databaseName;
        try {
            Properties properties = new Properties();
            if (user != null) {
                properties.put("javax.persistence.jdbc.user", user);
            }
            if (password != null) {
                properties.put("javax.persistence.jdbc.password", password);
            }
            properties.put("objectdb.explorer", Boolean.TRUE);

            // Set before the factory is created so that, on failure, close(true) sees the session
            // as open and releases any partly built resources.
            this.databaseName = databaseName;
            // A bare path is given the plain scheme, e.g. "data.odb" becomes "objectdb:data.odb".
            // URLs already starting with either scheme are kept as they are.
            if (!(url.startsWith("objectdb:")) && !(url.startsWith("objectdbs:"))) {
                url = "objectdb:" + url;
            }
            entityManagerFactory = Persistence.createEntityManagerFactory(url, properties);
            entityManager = entityManagerFactory.createEntityManager();
            entityManager.setFlushMode(FlushModeType.AUTO);
            // This transaction stays active for the whole session. Edits collect in it until
            // commit or rollback.
            entityManager.getTransaction().begin();
            storage = ((ObjectManager) entityManager.unwrap(ObjectManager.class)).getStorage();
            // Editable when requested or when the storage reports it is writable.
            this.editable = editable || (getStorage().isWritable());

            ExplorerConfig.reload();
            explorer.refreshAllViews();
            return true;
        } catch (Throwable ex) {
            ex.printStackTrace();
            if (!(silent)) {
                Explorer.showErrorMessage("Database Open Error", ex, "Error opening database file " + "'" + url + "'" + "\n" + ex.getMessage());
            }
            close(true);
            this.databaseName = null;
            return false;
        }
    }

    public boolean close(boolean force) {
        if (!isOpen()) {
            return false;
        }
        // With unsaved changes a normal close asks first. Cancel leaves the session open and
        // returns false.
        if (!(force) && isDirty()) {
            if (!(promptSave())) {
                return false;
            }
        }
        // Whatever is still uncommitted here is discarded. If the user chose Yes, promptSave has
        // already committed it.
        if (entityManager != null && (entityManager.getTransaction().isActive())) {
            entityManager.getTransaction().rollback();
        }
        if (entityManager != null) {
            entityManager.close();
            entityManager = null;
        }
        if (entityManagerFactory != null) {
            entityManagerFactory.close();
            entityManagerFactory = null;
        }
        storage = null;
        databaseName = null;

        explorer.getDesktop().closeAll();
        explorer.refreshAllViews();

        return true;
    }

    boolean promptSave() {
        int c = SwingHelper.showMessage(Explorer.getMainFrame(), "Save changes to database?", "ObjectDB Explorer", 1, 3);
        // Yes commits, No continues without saving, Cancel stops the caller.
        if (c == JOptionPane.CANCEL_OPTION) {
            return false;
        }
        if (c == JOptionPane.YES_OPTION) {
            commit();
        }
        return true;
    }

    public boolean isOpen() {
        return databaseName != null;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public EntityManagerFactory getEntityManagerFactory() {
        return entityManagerFactory;
    }

    public EntityManager getEntityManager() {
        return entityManager;
    }

    public PersistenceManager getPersistenceManager() {
        return (PersistenceManager) entityManager.unwrap(PersistenceManager.class);
    }

    public ObjectManager getObjectDB() {
        return (ObjectManager) entityManager.unwrap(ObjectManager.class);
    }

    public Metamodel getMetamodel() {
        return entityManager.getMetamodel();
    }

    public Storage getStorage() {
        return storage;
    }

    public boolean isEditable() {
        return isOpen() && (editable);
    }

    public boolean isStorageReady() {
        return isOpen() && (getStorage().isReady());
    }

    /**
     * Each state query checks isOpen first, so calling it on a closed connection returns false
     * instead of dereferencing null.
     */
    public boolean isDirty() {
        return isOpen() && (getObjectDB().isDirty());
    }

    public void commit() {
        try {
            entityManager.getTransaction().commit();
        } finally {
            entityManager.getTransaction().begin();
            explorer.refreshAllViews();
        }
    }

    public void rollback() {
        try {
            entityManager.getTransaction().rollback();
        } finally {
            entityManager.getTransaction().begin();
            explorer.refreshAllViews();
        }
    }

    public void clearCache() {
        if (!(isOpen())) {
            return;
        }
        // Detaches managed objects from this manager, then evicts the factory-wide shared cache as
        // well.
        entityManager.clear();
        entityManager.getEntityManagerFactory().getCache().evictAll();
    }

    public ObjectNode resolveValue(ObjectNode node) {
        CompositeValue cmv = node.getDeferredValue();
        // Nodes without a deferred value are already complete and come back unchanged.
        if (cmv == null) {
            return node;
        }

        Value[] vals = cmv.getValues();
        // vals[0] names the kind and the remaining slots depend on it. The placeholder's name and
        // label are copied onto the resolved node when set.
        ObjectNode n = resolveKind(vals[0].getStringValue(), vals);
        if (node.getName() != null) {
            n.setName(node.getName());
        }

        if (node.getLabel() != null) {
            n.setLabel(node.getLabel());
        }
        return n;
    }

    private ObjectNode resolveKind(String kind, Value[] v) {
        try {
            if ("entity".equals(kind)) {
                return resolveEntity(v);
            } else if ("page".equals(kind)) {
                return resolvePage(v);
            } else if ("pages".equals(kind)) {
                return resolvePages(v);
            } else if ("slot".equals(kind)) {
                return resolveSlot(v);
            } else if ("large".equals(kind)) {
                return resolveLarge(v);
            } else if ("type".equals(kind)) {
                return resolveType(v);
            } else {
                throw new InternalException();
            }
        } catch (Throwable e) {
            return ExplorerNodes.errorNode(e);
        }
    }

    private ObjectNode resolveType(Value[] v) {
        return ((TypeDescriptor) (storage.getSchema().getTypeRegistry().getType(v[2].getIntValue()))).toNode().setName(v[1].getText());
    }

    private ObjectNode resolveSlot(Value[] v) {
        int type = v[1].getIntValue();
        if (type < 0) {
            // A negative slot type yields a leaf placeholder without opening a snapshot.
            return new ObjectNode("Slot", "Undefined(-1)", new ObjectNode[0]);
        }
        Snapshot snp = storage.openSnapshot(-1L);
        try {
            return snp.getSlotTable().slotNode("Slot", type);
        } finally {
            // The snapshot is closed in finally, so it is released even when building the node
            // throws.
            storage.closeSnapshot(snp);
        }
    }

    private ObjectNode resolveLarge(Value[] v) {
        int slotType = v[1].getIntValue();
        return storage.getSchema().getLargeObject(slotType, -1L).toNode();
    }

    private ObjectNode resolvePage(Value[] v) {
        int pageNumber = v[1].getIntValue();
        if (pageNumber < 0) {
            return new ObjectNode("Page", "None", new ObjectNode[0]);
        }
        Snapshot snp = storage.openSnapshot(-1L);
        try {
            Page pag = snp.getPage(pageNumber);
            return new PageNodeBuilder(pag, snp).build();
        } finally {
            storage.closeSnapshot(snp);
        }
    }

    public static ObjectNode resolvePages(Value[] v) {
        int begin = v[1].getIntValue();
        int end = v[2].getIntValue();
        return buildPageRange(begin, end);
    }

    public static ObjectNode buildPageRange(int begin, int end) {
        boolean ranges = false;
        int increment = 1;
        // increment grows by powers of ten until the span fits in about ten entries. For begin 0
        // and end 250, increment becomes 100, entries = 249/100+1 = 3, giving ranges 0-100,
        // 100-200 and 200-250. For begin 5 and end 9 it stays 1, giving pages 5 to 8, so end is
        // exclusive.
        while ((end - begin) > 10 * increment) {
            increment *= 10;
            ranges = true;
        }
        int entries = (end - begin - 1) / increment + 1;
        ObjectNode[] nodes = new ObjectNode[entries];
        for (int i = 0; i < entries; i++) {
            int pageId = begin + i * increment;
            int end2 = Math.min(pageId + increment, end);
            if ((ranges)) {
                nodes[i] = ExplorerNodes.pageRangeNode(pageId, end2);
            } else {
                nodes[i] = ExplorerNodes.pageNode("Page", pageId);
            }
        }
        return new ObjectNode("Pages", begin + "-" + end, nodes);
    }

    private ObjectNode resolveEntity(Value[] v) {
        int type = v[1].getIntValue();
        ClassInfo classInfo = (ClassInfo) (storage.getSchema().getTypeRegistry().getType(type));
        Value key = v[2];
        // A wrapped key is unwrapped before the index lookup.
        if (key instanceof WrappedValue) {
            key = ((WrappedValue) key).unwrap();
        }
        ResultCollector dcn = new ResultCollector(-1L);
        storage.lookup(classInfo.getIndex(false), key, dcn);
        SearchResult[] rsvs = dcn.getResults();
        // If the class index holds no entry for the key, the reference is shown as dangling, with
        // its type and key as children. Otherwise the first result is used.
        if (rsvs.length == 0) {
            return new ObjectNode("Dangling Reference", type + ":" + key, new ObjectNode[]{ExplorerNodes.typeNode("Type", type), key.toNode().setName("Key")});
        }
        return classInfo.entityNode(key, rsvs[0].getData());
    }
}
