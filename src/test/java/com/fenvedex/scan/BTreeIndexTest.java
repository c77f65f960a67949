/*
 * Tests the B-tree pages directly, by taking pages of new page files and inserting and removing
 * entries. Results are checked against a TreeSet or list kept alongside. Field index entries are
 * written as key * 10000 + id: put() splits a value into a key and an id, and scan() rebuilds the
 * same form. The last test goes through the JDO API instead and checks that the file gains no
 * pages when deleted space is refilled.
 */
package com.fenvedex.scan;

import static org.junit.Assert.*;

import com.fenvedex.Utilities;
import com.fenvedex.field.value.ObjectIdValue;
import com.fenvedex.field.value.ObjectIdValue2;
import com.fenvedex.field.value.StringValue;
import com.fenvedex.index.ObjectSession;
import com.fenvedex.io.Location;
import com.fenvedex.io.PackedBuffer;
import com.fenvedex.io.merge.MergeBuffer;
import com.fenvedex.jdo.PMImpl;
import com.fenvedex.storage.PageFile;
import com.fenvedex.value.primitive.IntValue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.TreeSet;

import javax.jdo.JDOUserException;
import javax.jdo.PersistenceManager;

import org.junit.Test;

import testpc.EngNote;

/**
 * The B-tree pages on new database files: field indexes, class extents, the names tree and the
 * free-space tree of the object store.
 */
public class BTreeIndexTest {

    private static String newPath() throws Exception {
        // The temporary file is deleted at once so that PageFile creates it as a new file at that
        // path.
        File file = File.createTempFile("btree", ".odb");
        file.delete();
        return file.getPath();
    }

    /** A field index as LeafIndex creates it: int keys, object id values. */
    private static BTreeIndex newFieldIndex() throws Exception {
        BTreeIndex tree = (BTreeIndex) new PageFile(newPath(), true).getPage(5);
        // Sets the key and value holders the tree uses from then on.
        tree.visitPair(new IntValue(), new ObjectIdValue());
        return tree;
    }

    private static void put(BTreeIndex tree, long entry, boolean insert) {
        IntValue key = new IntValue();
        // For example, 2600123 becomes key 260 and id 123. This encoding requires ids below 10000.
        key.setValue((int) (entry / 10000));
        ObjectIdValue id = new ObjectIdValue();
        id.setPosition(entry % 10000);
        if (insert) tree.insert(key, id);
        else tree.remove(key, id);
    }

    /** The entries as key * 10000 + id, from the given key up to the given one. */
    private static List<Long> scan(final BTreeIndex tree, int from, final int to) {
        // The tree fills key for each entry it visits, and the condition reads it there. The
        // condition answers null once the key passes the upper bound, and TRUE otherwise.
        final IntValue key = new IntValue();
        final List<Long> entries = new ArrayList<Long>();
        IntValue start = new IntValue();
        start.setValue(from);
        MergeBuffer ids = new MergeBuffer(false, false);
        tree.scan(start, new BTreeIndex.Condition() {
            public Boolean evaluate() {
                if (key.asInt() > to) return null;
                entries.add(key.asInt() * 10000L + ((ObjectIdValue) tree.getValueHolder()).getPosition());
                return Boolean.TRUE;
            }
        }, key, ids);
        // Every accepted entry must also have put its id into the merge buffer.
        assertEquals(entries.size(), ids.size());
        return entries;
    }

    @Test
    public void fieldIndexStaysOrderedAcrossSplitsAndEmptiedLeaves() throws Exception {
        BTreeIndex tree = newFieldIndex();
        int root = tree.getPageNumber();
        TreeSet<Long> expected = new TreeSet<Long>();
        Random random = new Random(7);
        for (int id = 1; id <= 3000; id++) {
            // Every third id gets key 260, about 1000 entries, so that one key spans several
            // leaves. The other keys come from 0 to 499, with a fixed seed so runs repeat.
            long entry = (id % 3 == 0 ? 260 : random.nextInt(500)) * 10000L + id;
            put(tree, entry, true);
            expected.add(entry);
        }
        // The tree has grown into an inner node, yet its root keeps the same page number.
        assertTrue(tree.isInner);
        assertEquals(root, tree.getPageNumber());
        assertEquals(new ArrayList<Long>(expected), scan(tree, 0, 500));

        // the first entry of a key found in several leaves
        long first = expected.ceiling(2600000L);
        IntValue key = new IntValue();
        key.setValue((int) (first / 10000));
        assertEquals(first % 10000, ((ObjectIdValue) tree.find(key, true)).getPosition());
        // Random keys stay below 500, so key 500 is absent.
        key.setValue(500);
        assertNull(tree.find(key, false));

        // removing the keys from 100 to 249 empties whole leaves; the scan follows the leaf chain
        for (Long entry : new ArrayList<Long>(expected)) {
            // Keys 100 to 249 are always removed, and about half of the remaining entries are
            // removed at random.
            if (entry >= 1000000L && entry < 2500000L || random.nextBoolean()) {
                put(tree, entry, false);
                expected.remove(entry);
            }
        }
        assertEquals(new ArrayList<Long>(expected), scan(tree, 0, 500));
        // subSet(3000000, 4000000) is exactly keys 300 to 399.
        assertEquals(new ArrayList<Long>(expected.subSet(3000000L, 4000000L)), scan(tree, 300, 399));
    }

    @Test
    public void uniqueIndexRefusesASecondEntryOfAKey() throws Exception {
        BTreeIndex tree = newFieldIndex();
        tree.setUnique(true);
        // 50001 is key 5 with id 1. Under that same key, id 2 is refused with the message UNIQUE.
        put(tree, 50001, true);
        try {
            put(tree, 50002, true);
            fail();
        } catch (JDOUserException e) {
            assertEquals("UNIQUE", e.getMessage());
        }
        put(tree, 60002, true);
        // Once its one entry is removed, key 5 accepts a new id. Scanning keys 0 to 10 then gives
        // [50003, 60002].
        put(tree, 50001, false);
        put(tree, 50003, true);
        assertEquals("[50003, 60002]", scan(tree, 0, 10).toString());
    }

    @Test
    public void extentKeepsItsLeafChainWhenLeavesEmpty() throws Exception {
        TreeNode extent = (TreeNode) new PageFile(newPath(), true).getPage(6);
        List<Long> expected = new ArrayList<Long>();
        for (long id = 1; id <= 2000; id++) {
            extent.insert(new Location(id, 8));
            expected.add(id);
        }
        for (long id = 1; id <= 2000; id++) {
            // Leaves ids 301 to 800 and 1501 to 1999. The removed runs are long enough to empty
            // whole leaves.
            if (id <= 300 || id > 800 && id <= 1500 || id == 2000) {
                extent.remove(new Location(id, 8));
                expected.remove(id);
            }
        }
        // read as RecordIterator does
        List<Long> ids = new ArrayList<Long>();
        // Each leaf is copied into the buffer. readInto returns the number of bytes used, and the
        // leaves are followed through nextPosition until it is 0.
        PackedBuffer buffer = new PackedBuffer(new byte[1024], 0);
        for (BTreeIndex node = extent.getRoot(); ; ) {
            int limit = node.readInto(buffer.bytes);
            for (buffer.position = 0; buffer.position < limit; buffer.readPackedShort()) {
                // Each entry is a packed long id. The packed short that follows it is skipped by
                // the loop's update step.
                ids.add(buffer.readPackedLong());
            }
            if (node.nextPosition() == 0) break;
            node = (BTreeIndex) extent.getPageFile().getCachedPage(node.nextPosition());
        }
        assertEquals(expected, ids);
    }

    @Test
    public void namesAreFoundListedAndRemovedByName() throws Exception {
        BTreeIndex names = (BTreeIndex) new PageFile(newPath(), true).readPage(3);
        StringValue name = (StringValue) names.newKey();
        ObjectIdValue2 id = (ObjectIdValue2) names.getValueHolder();
        List<String> expected = new ArrayList<String>();
        // Names root-100 to root-499 are all three-digit numbers, so string order matches
        // insertion order, and so expected is already sorted.
        for (int i = 100; i < 500; i++) {
            name.setValue("root-" + i);
            id.loadFrom(new Location(i, 8));
            names.insert(name, id);
            expected.add("root-" + i);
        }
        for (int i = 101; i < 500; i += 2) {
            name.setValue("root-" + i);
            // The value is passed as null, so these removals match on the name alone. Odd numbers
            // from 101 to 499 are removed.
            names.remove(name, null);
            expected.remove("root-" + i);
        }
        name.setValue("root-300");
        assertEquals(300, ((Location) names.find(name, true).getValue()).getPosition());
        name.setValue("root-301");
        // root-301 was one of the removed names.
        assertNull(names.find(name, true));
        assertEquals(expected, java.util.Arrays.asList(names.getNames()));
    }

    @Test
    public void spaceFreedByDeletedObjectsIsReused() throws Exception {
        PersistenceManager pm = Utilities.getPersistenceManager(newPath());
        ObjectSession store = (ObjectSession) ((PMImpl) pm).getObjectManager().getStore();
        List<EngNote> notes = new ArrayList<EngNote>();
        pm.currentTransaction().begin();
        for (int i = 0; i < 300; i++) {
            notes.add(new EngNote("note with a rather long name number " + i, i));
        }
        pm.makePersistentAll(notes);
        pm.currentTransaction().commit();
        // The page count after the first 300 notes, which refilling the freed space must not
        // exceed.
        int pages = store.getStorage2().getPageCount();

        // every other object goes, so the data pages are left half full
        pm.currentTransaction().begin();
        for (int i = 0; i < 300; i += 2) {
            // Deletes the 150 notes at even indexes.
            pm.deletePersistent(notes.get(i));
        }
        pm.currentTransaction().commit();
        pm.currentTransaction().begin();
        // 150 new notes the same size as the ones deleted. The page count must stay the same, so
        // their space has to be reused.
        for (int i = 0; i < 150; i++) {
            pm.makePersistent(new EngNote("note with a rather long name number " + i, i));
        }
        pm.currentTransaction().commit();
        assertEquals(pages, store.getStorage2().getPageCount());
        pm.close();
    }
}
