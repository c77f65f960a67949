/*
 * Presents a ResultIterator as a Collection whose iterator hands out a fresh copy of the stored
 * iterator with the session attached, so each traversal starts from the stored iterator's
 * position. size uses the known count or walks a copy, remove wraps the stored iterator in a
 * FilteredIterator, and close releases it, after which size and iterator throw.
 */
package com.fenvedex.result;

import com.fenvedex.cache.CacheEntry;
import com.fenvedex.cache.ObjectSession;
import com.fenvedex.jdo.ErrorMgr;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class ResultCollection extends AbstractCollection {

    private ObjectSession session;
    private ResultIterator result;

    /*--------------------------------------------------------------------------
     | Constructors
     --------------------------------------------------------------------------*/

    public ResultCollection(ResultIterator result) {

        this.result = result;
        session = result.session;
    }

    /*--------------------------------------------------------------------------
     | Operations
     --------------------------------------------------------------------------*/

    public synchronized void close() {

        // Repeated calls do nothing, because the first call sets result to null.
        if (result != null) {

            result.close();
            result = null;
            session = null;
        }
    }

    public ResultIterator getResult() {

        return result;
    }

    public int size() {

        if (result == null) {

            throw ErrorMgr.newUserException("Result collection has been closed");
        }

        int n = result.getCount();
        // An unknown count is found by iterating a fresh copy, which loads each object through
        // next().
        if (n == Integer.MAX_VALUE) {

            n = 0;
            Iterator i = iterator();
            while (i.hasNext()) {

                n++;
                i.next();
            }
        }
        return n;
    }

    public Iterator iterator() {

        if (result == null) {

            throw ErrorMgr.newUserException("Result collection has been closed");
        }

        ResultIterator copy = result.copy();
        copy.setSession(session);
        return copy;
    }

    public boolean equals(Object o) {

        if (o == this) return true;
        if (!(o instanceof Collection)) return false;
        // Other collections, such as sets, decide equality themselves; lists and result
        // collections are compared element by element in order.
        if (!(o instanceof ResultCollection) && !(o instanceof List)) return o.equals(this);

        Iterator i1 = iterator();
        Iterator i2 = ((Collection) o).iterator();
        while (i1.hasNext() && i2.hasNext()) {
            Object o1 = i1.next();
            Object o2 = i2.next();
            if (o1 == null ? o2 != null : !o1.equals(o2)) {
                return false;
            }
        }
        return !(i1.hasNext() || i2.hasNext());
    }

    public boolean remove(Object o) {

        CacheEntry entry = session.findEntry(o);
        // The first removal wraps the stored iterator. The entry is then excluded by position, so
        // later iterator() copies skip it, and true is returned whatever was found.
        if (!(result instanceof FilteredIterator)) {

            result = new FilteredIterator(result, null, null);
        }
        ((FilteredIterator)result).exclude(entry);
        return true;
    }
}
