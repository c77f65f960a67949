/*
 * Base for lazy result iteration with one entry of lookahead: subclasses implement fetchNext to
 * put the next Location in current, or null at the end. hasNext fetches the entry and marks it
 * peeked, nextEntry consumes it, and next turns it into an object through the session. count holds
 * the known total or Integer.MAX_VALUE, and iterators are ordered by their current entry's
 * position.
 */
package com.fenvedex.result;

import com.fenvedex.cache.ObjectSession;
import com.fenvedex.io.Location;
import com.fenvedex.io.PackedBuffer;
import com.fenvedex.jdo.ErrorMgr;
import com.fenvedex.meta.HandleRegistry;

import java.util.Iterator;
import java.util.NoSuchElementException;

public abstract class ResultIterator implements Iterator, Comparable {

    protected ObjectSession session;
    protected int count = Integer.MAX_VALUE; // Integer.MAX_VALUE means unknown
    protected ClassLoader classLoader;
    protected Location current;
    protected boolean peeked, closed;

    /*--------------------------------------------------------------------------
    | Operations
    --------------------------------------------------------------------------*/

    public ResultIterator copy() {

        throw ErrorMgr.newInternalException();
    }

    public void setSession(ObjectSession session) {

        this.session = session;
    }

    public void setClassLoader(ClassLoader classLoader) {

        this.classLoader = classLoader;
    }

    public void skipCurrent() {

        // default implementation has no effect
    }

    public void close() {

        closed = true;
        session = null;
    }

    public final Location nextEntry() {

        // A peeked entry is handed out without fetching, so hasNext followed by nextEntry reads
        // each entry once.
        if (peeked) {

            if (current == null) throw new NoSuchElementException();
            peeked = false;
        }
        else {

            fetchNext();
            if (current == null) throw new NoSuchElementException();
        }
        return current;
    }

    protected abstract void fetchNext();

    protected final boolean isPeeked() {

        return peeked;
    }

    public final boolean hasNext() {

        // After close, hasNext returns false without fetching; repeated calls before nextEntry
        // reuse the peeked entry.
        if (closed) return false;
        if (!peeked) {

            fetchNext();
            peeked = true;
        }
        return current != null;
    }

    public final Object next() {

        if (session == null) throw new NoSuchElementException(); // prevent NPE in synchronized
        synchronized (session.getPmImpl()) {

            if (closed || session.isClosed()) throw new NoSuchElementException();
            HandleRegistry r = session.getMetaData();
            // swapContextLoader returns the previous loader, which is put back in finally even
            // when loading fails.
            ClassLoader ll = r.swapContextLoader(classLoader);
            try {

                return session.getObjectByKey(nextEntry(), null);
            }
            catch (RuntimeException e) {

                throw ErrorMgr.onError(e);
            }
            finally {

                r.swapContextLoader(ll);
            }
        }
    }

    public void remove() {

        throw new UnsupportedOperationException();
    }

    public int compareTo(Object o) {

        // Both iterators must hold a current entry, which CompositeIterator ensures by peeking.
        return current.compareTo(((ResultIterator)o).current);
    }

    public int getCount() {

        return count;
    }

    public boolean writeEntries(PackedBuffer out, int max) {

        // Reserves two bytes for a length prefix, filled in afterwards with the number of bytes of
        // references; for example, start 100 ending at 130 stores 28. The limit is checked before
        // each write, so the last reference may go past start+max, and the final hasNext peeks an
        // entry that the next call then writes first.
        int start = out.position, pos = (out.position += 2);
        int n = start + max;
        while (out.position < n && hasNext()) {

            out.writeReference(nextEntry());
        }
        PackedBuffer.putShort(out.bytes, start, out.position - pos);
        return hasNext();
    }

    public final void skip(long distance) {

        if (distance > 0) {

            // A peeked entry counts as one step, so skip(3) after hasNext drops that entry and
            // advances 2.
            if (peeked) {

                peeked = false;
                distance--;
            }
            advance(distance);
        }
    }

    protected void advance(long distance) {

        while (distance-- > 0) {

            fetchNext();
            if (current == null) break;
        }
    }
}
