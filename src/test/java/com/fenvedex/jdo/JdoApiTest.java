/*
 * Exercises a JDO persistence manager against a new database file. open() commits a fixed set of
 * items and boxes once, and every test then works on that shared manager and its single
 * transaction tx. Because tx is shared, a test that ends with tx still active makes the next
 * begin() fail, so tests commit or roll back before they finish. Tests that need to read committed
 * data from the store open extra managers from the same factory and close them in finally. Tests
 * that add JdoItem objects delete them again or roll them back, so tests that count or list items
 * still see the five seeded ones.
 */
package com.fenvedex.jdo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fenvedex.field.value.StringValue;
import com.fenvedex.io.PackedBuffer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.jdo.Extent;
import javax.jdo.JDODataStoreException;
import javax.jdo.JDOHelper;
import javax.jdo.JDOUserException;
import javax.jdo.PersistenceManager;
import javax.jdo.Query;
import javax.jdo.Transaction;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import testpc.JdoBigItem;
import testpc.JdoBox;
import testpc.JdoItem;

/**
 * The JDO API on a new local database file: items a(1), b(2), c(3), d(4) and big e(5) (a
 * subclass), box "low" holding a and b, box "high" holding c and d. The manager stays open for
 * all tests, so the store is not closed and reopened in between.
 */
public class JdoApiTest {

    /**
     * The one manager opened in open(); every test and helper that is not given another manager
     * uses it.
     */
    static PersistenceManager pm;
    /**
     * The current transaction of pm, fetched once. Each test calls begin() and commit() or
     * rollback() on it.
     */
    static Transaction tx;

    @BeforeClass
    public static void open() throws Exception {
        // createTempFile reserves a unique name, and the delete leaves only the path, so the store
        // creates a new, empty file there.
        File db = File.createTempFile("jdoapi", ".odb");
        db.delete();
        db.deleteOnExit();
        Properties props = new Properties();
        // The factory class is chosen through the standard JDOHelper property, and the connection
        // URL is just the file path.
        props.setProperty("javax.jdo.PersistenceManagerFactoryClass", PMF.class.getName());
        props.setProperty("javax.jdo.option.ConnectionURL", db.getPath());
        pm = JDOHelper.getPersistenceManagerFactory(props).getPersistenceManager();
        tx = pm.currentTransaction();
        tx.begin();
        // Ranks 1 to 5 in name order. The fifth item is a subclass instance, which the extent
        // tests rely on.
        JdoItem[] items = { new JdoItem("a", 1), new JdoItem("b", 2), new JdoItem("c", 3),
            new JdoItem("d", 4), new JdoBigItem("e", 5) };
        JdoBox low = new JdoBox("low"), high = new JdoBox("high");
        // subList(0, 2) is a and b, and subList(2, 4) is c and d, so e is in no box.
        low.getItems().addAll(Arrays.asList(items).subList(0, 2));
        high.getItems().addAll(Arrays.asList(items).subList(2, 4));
        // Items are made persistent explicitly and before the boxes, in one transaction with them.
        pm.makePersistentAll(items);
        pm.makePersistent(low);
        pm.makePersistent(high);
        tx.commit();
    }

    @AfterClass
    public static void close() {
        // A failed test can leave tx active, and transactionStates shows that close() with an
        // active transaction throws JDOUserException, so it is rolled back first.
        if (tx.isActive())
            tx.rollback();
        pm.close();
    }

    /**
     * Maps each result element to its item name or box label, keeping the result's order. Any
     * other element type fails with ClassCastException.
     */
    static List names(Object result) {
        List list = new ArrayList();
        for (Iterator it = ((Collection) result).iterator(); it.hasNext();) {
            Object o = it.next();
            list.add(o instanceof JdoItem ? ((JdoItem) o).getName() : ((JdoBox) o).getLabel());
        }
        return list;
    }

    /**
     * Used where the query sets no ordering, so the assertion does not depend on store order.
     */
    static List sorted(Object result) {
        List list = names(result);
        java.util.Collections.sort(list);
        return list;
    }

    /**
     * Counts by walking the extent's iterator, since Extent offers no size.
     */
    static int count(Extent extent) {
        int n = 0;
        for (Iterator it = extent.iterator(); it.hasNext(); it.next())
            n++;
        return n;
    }

    /** The job: store, find by query and by id, delete. */
    @Test
    public void storeFindDelete() {
        // Commits x first so that getObjectId returns the stored id.
        tx.begin();
        JdoItem x = new JdoItem("x", 9);
        pm.makePersistent(x);
        tx.commit();
        Object oid = pm.getObjectId(x);

        tx.begin();
        // The filter names a parameter n, which is declared on the next line and bound by
        // execute("x").
        Query q = pm.newQuery(JdoItem.class, "name == n");
        q.declareParameters("String n");
        Collection found = (Collection) q.execute("x");
        assertEquals(1, found.size());
        JdoItem y = (JdoItem) found.iterator().next();
        // The query must return the very instance this manager already holds, not a fresh copy.
        assertSame(x, y);
        assertSame(x, pm.getObjectById(oid, true));
        pm.deletePersistent(y);
        tx.commit();

        // Runs after the delete is committed and outside any transaction, so x must be gone from
        // the results.
        assertEquals(Arrays.asList(new Object[0]), names(q.execute("x")));
        // With subclasses, the extent holds a to e, which is 5. Without them, the big item e is
        // left out, which gives 4. Either count shows x was removed.
        assertEquals(5, count(pm.getExtent(JdoItem.class, true)));
        assertEquals(4, count(pm.getExtent(JdoItem.class, false)));
    }

    @Test
    public void transactionStates() {
        // Precondition: no transaction may be left open by an earlier test.
        assertFalse(tx.isActive());
        // Outside a transaction, commit, rollback and makePersistent are each refused with
        // JDOUserException.
        try { tx.commit(); fail(); } catch (JDOUserException e) { }
        try { tx.rollback(); fail(); } catch (JDOUserException e) { }
        try { pm.makePersistent(new JdoItem("z", 0)); fail(); } catch (JDOUserException e) { }
        tx.begin();
        assertTrue(tx.isActive());
        // A second begin and a close while the transaction is active are both refused.
        try { tx.begin(); fail(); } catch (JDOUserException e) { }
        try { pm.close(); fail(); } catch (JDOUserException e) { }
        JdoItem t = new JdoItem("t", 0);
        // A transient object made transactional takes part in the transaction without being
        // stored.
        pm.makeTransactional(t);
        assertTrue(JDOHelper.isTransactional(t));
        assertFalse(JDOHelper.isPersistent(t));
        // Rolling back leaves tx inactive, as the following tests require.
        tx.rollback();
        assertFalse(tx.isActive());
    }

    @Test
    public void rollbackRestoresValues() {
        tx.begin();
        JdoItem a = (JdoItem) ((Collection) pm.newQuery(JdoItem.class, "name == \"a\"").execute()).iterator().next();
        // Changes a stored item and adds a new one inside the transaction. The rollback must
        // restore the name in the same Java instance and drop the new item.
        a.setName("changed");
        pm.makePersistent(new JdoItem("new", 7));
        tx.rollback();
        assertEquals("a", a.getName());
        assertEquals(Arrays.asList(new Object[] { "a", "b", "c", "d", "e" }), sorted(pm.newQuery(JdoItem.class).execute()));
    }

    @Test
    public void objectIds() {
        JdoItem b = (JdoItem) ((Collection) pm.newQuery(JdoItem.class, "name == \"b\"").execute()).iterator().next();
        Object oid = pm.getObjectId(b);
        // Rebuilds the id from its string form. The rebuilt id must equal the original and resolve
        // to the same cached instance.
        Object copy = pm.newObjectIdInstance(JdoItem.class, oid.toString());
        assertEquals(oid, copy);
        assertSame(b, pm.getObjectById(copy, true));
        try {
            // An id built from a string that matches no stored item must fail with
            // JDODataStoreException when it is resolved with validation.
            pm.getObjectById(pm.newObjectIdInstance(JdoItem.class, "19999"), true);
            fail();
        } catch (JDODataStoreException e) { }
    }

    @Test
    public void compileErrors() {
        // In "rank == 3 )" the stray parenthesis is at index 10, counting from 0. compile()
        // reports the error without running the query.
        Query q = pm.newQuery(JdoItem.class, "rank == 3 )");
        try { q.compile(); fail(); } catch (QueryParsingException e) {
            assertEquals(10, e.getPosition());
            assertEquals("filter", e.getSection());
        }
        // In "rank # 3" the '#' is at index 5. Here the error is raised by execute(), which
        // compiles the query first.
        q = pm.newQuery(JdoItem.class, "rank # 3");
        try { q.execute(); fail(); } catch (QueryParsingException e) {
            assertEquals(5, e.getPosition());
        }
        q = pm.newQuery(JdoItem.class, "nosuchfield == 3");
        // An unknown field gives a separate exception that carries the unresolved name.
        try { q.execute(); fail(); } catch (QueryUnresolvedException e) {
            assertEquals("nosuchfield", e.getIdentifier());
        }
    }

    @Test
    public void parameters() {
        // With min 3 the ranks that qualify are c(3), d(4) and e(5). skip "d" then leaves c and e.
        Query q = pm.newQuery(JdoItem.class, "rank >= min && name != skip");
        q.declareParameters("int min, String skip");
        assertEquals(Arrays.asList(new Object[] { "c", "e" }), sorted(q.execute(new Integer(3), "d")));
        java.util.Map map = new java.util.HashMap();
        // Bound by name: min 4 gives d and e, and skip "e" leaves d.
        map.put("min", new Integer(4));
        map.put("skip", "e");
        assertEquals(Arrays.asList(new Object[] { "d" }), sorted(q.executeWithMap(map)));
        // Passing one value for two declared parameters is refused.
        try { q.execute(new Integer(3)); fail(); } catch (JDOUserException e) { }
        // Candidate collection instead of the extent
        Collection all = (Collection) pm.newQuery(JdoItem.class).execute();
        // Filters a copied in-memory collection instead of the extent. rank < 3 keeps a and b.
        Query mem = pm.newQuery(JdoItem.class, new ArrayList(all), "rank < max");
        mem.declareParameters("int max");
        assertEquals(Arrays.asList(new Object[] { "a", "b" }), sorted(mem.execute(new Integer(3))));
    }

    @Test
    public void ordering() {
        // rank > 1 matches b to e. names() keeps result order, so these assertions check the
        // ordering itself.
        Query q = pm.newQuery(JdoItem.class, "rank > 1");
        q.setOrdering("rank descending");
        assertEquals(Arrays.asList(new Object[] { "e", "d", "c", "b" }), names(q.execute()));
        q.setOrdering("name ascending");
        assertEquals(Arrays.asList(new Object[] { "b", "c", "d", "e" }), names(q.execute()));
    }

    @Test
    public void variables() {
        // A box matches if some item i in it has rank >= min. With 3 only high (c, d) matches.
        // With 2, b(2) brings in low as well. Boxes with no items never match.
        Query q = pm.newQuery(JdoBox.class, "items.contains(i) && i.rank >= min");
        q.declareVariables("JdoItem i");
        q.declareParameters("int min");
        assertEquals(Arrays.asList(new Object[] { "high" }), sorted(q.execute(new Integer(3))));
        assertEquals(Arrays.asList(new Object[] { "high", "low" }), sorted(q.execute(new Integer(2))));
    }

    @Test
    public void indexedAndUnindexedFilters() {
        // Every filter must select at least one of a to e, so agreement between the two forms
        // cannot come from both being empty.
        String[] filters = { "rank >= 3", "rank == 2", "rank > 1 && rank < 5", "rank < 2 || rank > 4" };
        for (int i = 0; i < filters.length; i++) {
            List indexed = sorted(pm.newQuery(JdoItem.class, filters[i]).execute());
            // replaceAll rewrites every occurrence of "rank", so each filter runs once on rank and
            // once on plainRank, and the two results must be equal.
            List plain = sorted(pm.newQuery(JdoItem.class, filters[i].replaceAll("rank", "plainRank")).execute());
            assertEquals(filters[i], plain, indexed);
            assertFalse(filters[i], indexed.isEmpty());
        }
    }

    /** A second manager of the same factory, over the same open store. */
    static PersistenceManager newManager() {
        return pm.getPersistenceManagerFactory().getPersistenceManager();
    }

    /**
     * Rolls back first because close() refuses a manager whose transaction is active.
     */
    static void close(PersistenceManager other) {
        if (other.currentTransaction().isActive())
            other.currentTransaction().rollback();
        other.close();
    }

    @Test
    public void dateReadInNewManager() {
        tx.begin();
        JdoBox box = new JdoBox("dated");
        box.setPacked(new Date(1234567890123L));
        pm.makePersistent(box);
        tx.commit();
        PersistenceManager other = newManager();
        try {
            // The second manager has no cached instance, so it reads the box from the store and
            // all three fields are checked against what was written.
            JdoBox copy = (JdoBox) other.getObjectById(pm.getObjectId(box), true);
            assertEquals(new Date(1234567890123L), copy.getPacked());
            assertEquals("dated", copy.getLabel());
            assertEquals(0, copy.getItems().size());
        } finally {
            close(other);
        }
    }

    @Test
    public void removalFromStoredListIsSaved() throws Exception {
        tx.begin();
        JdoBox box = new JdoBox("pair");
        // The items with rank <= 2, a and b, added in query order.
        box.getItems().addAll((Collection) pm.newQuery(JdoItem.class, "rank <= 2").execute());
        assertFirstRemovalSaved(box, false);
        // assertFirstRemovalSaved commits tx, so a new transaction is begun for the second box.
        tx.begin();
        JdoBox linked = new JdoBox("linked");
        // Reflection puts a LinkedList in the items field, so the second run removes through
        // LinkedList.removeFirst instead of List.remove.
        java.lang.reflect.Field items = JdoBox.class.getDeclaredField("items");
        items.setAccessible(true);
        items.set(linked, new java.util.LinkedList((Collection) pm.newQuery(JdoItem.class, "rank <= 2").execute()));
        assertFirstRemovalSaved(linked, true);
    }

    /** Stores the box, removes its first item in a second manager and reads the list back in a third. */
    private void assertFirstRemovalSaved(JdoBox box, boolean removeFirst) {
        // Precondition: tx is active. It is committed here so that the other managers can read the
        // box.
        pm.makePersistent(box);
        tx.commit();
        Object oid = pm.getObjectId(box);
        // other makes the change and third reads the result back. Neither has the box cached, so
        // third sees only what other committed.
        PersistenceManager other = newManager(), third = newManager();
        try {
            // Loaded outside a transaction, then begun, so the removal happens inside other's
            // transaction.
            JdoBox loaded = (JdoBox) other.getObjectById(oid, true);
            other.currentTransaction().begin();
            // The name of the second item, which must be the only one left after the first is
            // removed.
            Object kept = names(loaded.getItems()).get(1);
            // The cast needs the loaded list to be a LinkedList, or it throws ClassCastException.
            if (removeFirst) {
                ((java.util.LinkedList) loaded.getItems()).removeFirst();
            } else {
                assertTrue(loaded.getItems().remove(loaded.getItems().get(0)));
            }
            // The removal must mark the box dirty, or the commit would not write the shortened
            // list.
            assertTrue(JDOHelper.isDirty(loaded));
            other.currentTransaction().commit();

            JdoBox reread = (JdoBox) third.getObjectById(oid, true);
            assertEquals(Arrays.asList(new Object[] { kept }), names(reread.getItems()));
            third.currentTransaction().begin();
            // Deletes the box so later box queries see only the seeded boxes.
            third.deletePersistent(reread);
            third.currentTransaction().commit();
        } finally {
            close(other);
            close(third);
        }
    }

    /** A lazily loaded subclass field at field index 64 or above is read back from the store. */
    @Test
    public void subclassFieldPastIndex64IsReadBack() {
        // The value 7 given to the constructor is what getG3 must return once the object is read
        // by a manager that did not create it.
        tx.begin();
        testpc.WideSub w = new testpc.WideSub(7);
        pm.makePersistent(w);
        tx.commit();
        Object oid = pm.getObjectId(w);
        PersistenceManager pm2 = pm.getPersistenceManagerFactory().getPersistenceManager();
        try {
            assertEquals(7, ((testpc.WideSub) pm2.getObjectById(oid, true)).getG3());
        } finally {
            // Closed without a rollback, because pm2 never begins a transaction.
            pm2.close();
        }
    }

    @Test
    public void numericLiterals() {
        // 25e-1 is 2.5, so ranks 1 and 2 match. 0x3L is the long 3, which matches c.
        assertEquals(Arrays.asList(new Object[] { "a", "b" }), sorted(pm.newQuery(JdoItem.class, "rank < 25e-1").execute()));
        assertEquals(Arrays.asList(new Object[] { "c" }), sorted(pm.newQuery(JdoItem.class, "rank == 0x3L").execute()));
    }

    @Test
    public void rangeOfComputedBounds() {
        // With lo 2 and hi 4 the bounds work out to rank > 1 && rank < 5, which gives b, c and d.
        Query q = pm.newQuery(JdoItem.class, "rank > lo - 1 && rank < hi + 1");
        q.declareParameters("int lo, int hi");
        assertEquals(Arrays.asList(new Object[] { "b", "c", "d" }), sorted(q.execute(new Integer(2), new Integer(4))));
    }

    /** A copied key keeps its own cached chars when the other copy caches new ones. */
    @Test
    public void copiedStringValueComparesItsOwnChars() {
        // Each buffer holds one serialized string. writeString advances position, so position is
        // reset to 0 before each compare reads from the start.
        PackedBuffer abc = new PackedBuffer(16), xyz = new PackedBuffer(16);
        abc.writeString("abc");
        xyz.writeString("xyz");
        StringValue first = new StringValue();
        first.setValue("abc");
        abc.position = 0;
        assertEquals(0, first.compareSerialized(abc));
        // The copy is given a new value after first has compared once. Comparing first again
        // afterwards shows that the copy's new value does not leak into the original.
        StringValue second = (StringValue) first.copy();
        second.setValue("xyz");
        xyz.position = 0;
        assertEquals(0, second.compareSerialized(xyz));
        abc.position = 0;
        assertEquals(0, first.compareSerialized(abc));
    }

    @Test
    public void resultIteratorPastEnd() {
        // Only a has rank 1, so one next() exhausts the iterator and a second must throw
        // NoSuchElementException.
        Iterator it = ((Collection) pm.newQuery(JdoItem.class, "rank == 1").execute()).iterator();
        it.next();
        assertFalse(it.hasNext());
        try { it.next(); fail(); } catch (java.util.NoSuchElementException e) { }
    }

    /** A manager's id cache grows past its first size and then empties again. */
    @Test
    public void managerWorksAfterDeletingManyObjects() {
        PersistenceManager other = newManager();
        try {
            // 900 items with ranks 100 to 999 and the name "many", all deleted again before the
            // test ends.
            JdoItem[] many = new JdoItem[900];
            for (int i = 0; i < many.length; i++)
                many[i] = new JdoItem("many", 100 + i);
            other.currentTransaction().begin();
            other.makePersistentAll(many);
            other.currentTransaction().commit();
            other.currentTransaction().begin();
            other.deletePersistentAll(many);
            other.currentTransaction().commit();
            // After the mass delete, other must still resolve an id taken from pm to the seeded
            // item a.
            Object oid = pm.getObjectId(((Collection) pm.newQuery(JdoItem.class, "rank == 1").execute()).iterator().next());
            assertEquals("a", ((JdoItem) other.getObjectById(oid, true)).getName());
        } finally {
            close(other);
        }
    }
}
