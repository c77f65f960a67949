package com.fenvedex.index;

import com.fenvedex.cache.PersistentStates;

/**
 * A hash map from long keys to lists of objects with states.
 */
final class LongKeyMap implements PersistentStates
{
    private final float        loadFactor = 0.5f;
    /**
     * Starts at 101 buckets with a threshold of 50. Each growth goes to 2n+1, e.g. 101, 203, 407,
     * with thresholds 50, 101, 203.
     */
    private LongKeyNode[]      table      = new LongKeyNode[101];
    private int                count;
    private int                threshold  = (int) (table.length * loadFactor);

    /**
     * Adds a key, or updates its entry if it already exists in the map.
     * 
     * @param key is the key to be added to the map.
     * @param state is the state of the object for this key.
     * @param object is the object for this key.
     * @return false if an existing entry rejected the update.
     */
    public boolean add(long key, int state, Object object)
    {
        LongKeyNode node;
        
        if ((node = findEntry(key)) != null)
            return node.update(state, object);
        else insert(new LongKeyNode(key, state, object));
        return true;
    }
    
    public void remove(long key, Object value)
    {
        removeEntry(key, value);
    }

    boolean removeValue(long k, Object value)
    {
        LongKeyNode node = findEntry(k);
        if (node == null) return false;
        // Trims the list in place but never unlinks the node, even when a match is found.
        return node.consolidate(value);
    }

    void removeValueEverywhere(Object value)
    {
        // Looks for the value in every entry and removes it from the entry
        LongKeyNode[] t = table;
        for (int i = t.length; i-- > 0;)
        {
            LongKeyNode q = null;
            LongKeyNode p = t[i];
            while (p != null)
            {
                // q stays on the last kept node, so unlinking p leaves q as the correct
                // predecessor for the next node.
                if (p.removeMatching(value)) unlink(p, q, i);
                else q = p;
                p = p.nextInBucket;
            }
        }
    }

    private void insert(LongKeyNode node)
    {
        if (count >= threshold)
        {
            // Grows first and then retries, so the node goes into the new table.
            rehash(2 * table.length + 1);
            insert(node);
        }
        else
        {
            // Uses only the low 32 bits of the key. The mask clears the sign bit so the bucket
            // index is never negative.
            int i = ((int) (node.key) & 2147483647) % table.length;
            node.nextInBucket = table[i];
            table[i] = node;
            count++;
        }
    }

    /**
     * Moves all the entries into a new table of the given capacity.
     */
    void rehash(int capacity)
    {
        LongKeyNode[] t = table;
        int j = t.length;
        LongKeyNode[] u = new LongKeyNode[capacity];
        // count is unchanged. Only the buckets move, and chain order is reversed in each bucket.
        threshold = (int) (capacity * loadFactor);
        table = u;
        for (; j-- > 0;)
        {
            LongKeyNode e = t[j];
            while (e != null)
            {
                LongKeyNode f = e;
                // Read before f is relinked into the new table, which overwrites nextInBucket.
                e = e.nextInBucket;
                int k = ((int) (f.key) & 2147483647) % capacity;
                f.nextInBucket = u[k];
                u[k] = f;
            }
        }
    }

    private LongKeyNode findEntry(long k)
    {
        LongKeyNode[] t = table;
        LongKeyNode p = t[((int) k & 2147483647) % t.length];
        while (p != null)
        {
            if (p.key == k) return p;
            p = p.nextInBucket;
        }
        return null;
    }

    private void removeEntry(long k, Object value)
    {
        LongKeyNode[] t = table;
        int i = ((int) k & 2147483647) % t.length;
        LongKeyNode p = t[i];
        LongKeyNode m = null;
        while (p != null)
        {
            if (p.key == k)
            {
                if (p.removeMatching(value)) unlink(p, m, i);
                return;
            }
            m = p;
            p = p.nextInBucket;
        }
    }

    private void unlink(LongKeyNode p, LongKeyNode m, int i)
    {
        count--;
        // m is null when p is the head of bucket i.
        if (m != null) m.nextInBucket = p.nextInBucket;
        else table[i] = p.nextInBucket;
    }

    private static class ValueNode
    {
        Object    value;
        byte      kind;
        ValueNode next;

        ValueNode(int state, Object object, ValueNode next)
        {
            kind = (byte) state;
            value = object;
            this.next = next;
        }
    }

    private final static class LongKeyNode extends ValueNode
    {
        long              key;
        LongKeyNode nextInBucket;

        LongKeyNode(long key, int kind, Object value)
        {
            super(kind, value, null);
            this.key = key;
        }

        boolean update(int kind, Object value)
        {
            // State 2 takes over the whole list. It is refused if any node holds another object
            // and is not in state 3.
            if (kind == 2)
            {
                // Replaces the list only if every node holds the same value or has state 3
                ValueNode p = this;
                while (p != null)
                {
                    if (p.value == value || p.kind == 3) p = p.next;
                    else return false;
                }
                this.value = value;
                this.kind = 2;
                this.next = null;
                return true;
            }
            else
            {
                // A state-2 head accepts a new state only from the same object.
                if (this.kind == 2)
                {
                    if (this.value == value)
                    {
                        this.kind = (byte) kind;
                        return true;
                    }
                    else return false;
                }
                else if (this.value != value)
                {
                    // Add a new value to the entry
                    next = new ValueNode(kind, value, next);
                }
                return true;
            }
        }

        boolean removeMatching(Object value)
        {
            // Removes the value from the list and returns true if the list is empty.
            if (this.value != value)
            {
                ValueNode prev = this;
                ValueNode node = prev.next;
                while (node != null)
                {
                    if (node.value == value)
                    {
                        prev.next = node.next;
                        return false;
                    }
                    prev = node;
                    node = node.next;
                }
                return false;
            }
            else
            {
                // The head is the hashed node carrying the key, so removing its value pulls up the
                // next value instead of unlinking the node. True means the list is now empty and
                // the caller must unlink.
                if (next == null) return true;
                this.kind = next.kind;
                this.value = next.value;
                this.next = next.next;
                return false;
            }
        }

        boolean consolidate(Object value)
        {
            // If every node holds the value or has state 3, keeps only the node holding the value
            ValueNode value0 = null;
            ValueNode node = this;
            while (node != null)
            {
                if (node.value == value) value0 = node;
                else if (node.kind != 3) return false;
                node = node.next;
            }
            // The list is cut back to a single node, moving the kept value into the head when
            // needed.
            if (value0 != null)
            {
                if (value0 != this)
                {
                    kind = value0.kind;
                    this.value = value0.value;
                }
                next = null;
                return true;
            }
            return false;
        }
    }
}
