/*
 * Wraps a source ResultIterator, dropping entries whose position matches an excluded Location, and
 * yields the added entries once the source runs out. The count starts from the source's count and
 * follows additions and exclusions unless it is unknown; ResultCollection.remove builds one of
 * these and calls exclude.
 */
package com.fenvedex.result;

import com.fenvedex.io.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

public final class FilteredIterator extends ResultIterator {

    private ResultIterator source;
    private boolean sourceExhausted;
    private Iterator addedIterator;
    private Location[] excluded;

    /*--------------------------------------------------------------------------
    | Constructors
    --------------------------------------------------------------------------*/

    public FilteredIterator(ResultIterator source, Collection added, Collection excluded) {

        this.source = source;
        count = source.getCount();
        if (added != null) {

            addedIterator = added.iterator();
            // For example, a source count of 10 with 2 added and 3 excluded gives 9; an unknown
            // source count stays unknown.
            if (count != Integer.MAX_VALUE) count += added.size();
        }
        else {

            addedIterator = new ArrayList().iterator();
        }
        if (excluded != null) {

            this.excluded = (Location[])excluded.toArray(new Location[excluded.size()]);
            if (count != Integer.MAX_VALUE) count -= this.excluded.length;
        }
    }

    /*--------------------------------------------------------------------------
    | Operations
    --------------------------------------------------------------------------*/

    protected void fetchNext() {

        // The flag stops source.hasNext from being called again once it has reported the end.
        if (!sourceExhausted) {

            while (source.hasNext()) {

                current = source.nextEntry();

                // check if in the excluded list
                if (!isExcluded(current)) {

                    return;
                }
            }
            sourceExhausted = true;
        }
        if (addedIterator.hasNext()) {

            current = (Location)addedIterator.next();
        }
        else current = null; // all done
    }

    /**
     * A linear scan that compares positions, so a different Location object at the same position
     * also counts as excluded.
     */
    private boolean isExcluded(Location e) {

        Location[] ll = excluded;
        if (ll != null) {

            long p = e.getPosition();
            int i = ll.length;
            while (i-- > 0) {

                if (ll[i].getPosition() == p) return true;
            }
        }
        return false;
    }

    /**
     * skip in ResultIterator is final, so this method uses a separate name and calls skip for the
     * filtered path.
     */
    public void skipBy(int distance) {

        // Without exclusions, a peeked entry or added entries, skipping goes straight to the source
        // with no per-entry check.
        if (excluded == null && !isPeeked() && !addedIterator.hasNext()) source.skip(distance);
        else super.skip(distance);
    }

    public void exclude(Location entry) {

        // Each call lowers a known count by one and copies the array into one that is a slot
        // longer.
        if (count != Integer.MAX_VALUE) count--;
        if (excluded == null) {

            excluded = new Location[] {entry};
        }
        else {

            Location[] src = excluded;
            int n = src.length;
            Location[] dest = new Location[n + 1];
            System.arraycopy(src, 0, dest, 0, n);
            dest[n] = entry;
            excluded = dest;
        }
    }

    public ResultIterator copy() {

        // The remaining added entries are drained into a list that this iterator and the copy then
        // read independently, so neither loses them; the copy reuses the exclusions and needs
        // source.copy to be supported.
        ArrayList rest = new ArrayList();
        while (addedIterator.hasNext()) rest.add(addedIterator.next());
        addedIterator = rest.iterator();
        return new FilteredIterator(source.copy(), rest, excluded == null ? null : Arrays.asList(excluded));
    }
}
