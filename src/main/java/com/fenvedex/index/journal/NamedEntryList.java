/*
 * Holds named entries to add and names to remove, kept in unsorted arrays that are searched
 * linearly from the end, and applies them to a BTreeIndex keyed by name. replay removes the
 * removed names first, then inserts each name with its entry. An entry whose position is still not
 * positive is resolved through JournalWriter.getEntry before insertion. mergeNames applies the
 * same changes to a given name list, and write and read persist the state behind the empty flag.
 */
package com.fenvedex.index.journal;

import com.fenvedex.index.ObjectSession;
import com.fenvedex.scan.BTreeIndex;
import com.fenvedex.io.Location;
import com.fenvedex.io.PackedBuffer;
import com.fenvedex.io.SupportUtils;
import com.fenvedex.field.value.ObjectIdValue2;
import com.fenvedex.field.value.StringValue;

import java.util.Arrays;
import java.util.TreeSet;

public class NamedEntryList {

	private String[] entryNames = new String[2];
	private Location[] entryValues = new Location[2];
	private int entryCount;
	private String[] removedNames = new String[2];
	private int removedCount;
	/**
	 * Only put and addRemoved set this to false; remove and cancelRemoved never set it back to
	 * true.
	 */
	private boolean empty = true;


	public void clear() {
		if (!empty) {
			empty = true;
			// Only the values are nulled; old names stay in their slots until they are
			// overwritten.
			Arrays.fill(entryValues, 0, entryCount, null);
			entryCount = 0;
			removedCount = 0;
		}
	}

	public boolean isEmpty() {
		return empty;
	}

	/**
	 * Appends without checking for an existing name, so a duplicate name gives two entries. get
	 * and remove then find the later one, because the search runs from the end.
	 */
	public void put(String entryName, Location entry) {
		empty = false;
		int i = entryCount++;
		// Both arrays are grown whenever the value array is full, so a name and its value share
		// one index.
		if (i >= entryValues.length) {
			entryNames = SupportUtils.growStringArray(entryNames);
			entryValues = SupportUtils.growEntryArray(entryValues);
		}
		entryNames[i] = entryName;
		entryValues[i] = entry;
	}

	public boolean remove(String entryName) {
		int index = NamedEntryList.indexOfName(entryNames, entryCount, entryName);
		if (index >= 0) {
			// Moves the last pair into the gap, so order is not kept, but removal needs no
			// shifting.
			int last = --entryCount;
			if (index != last) {
				entryNames[index] = entryNames[last];
				entryValues[index] = entryValues[last];
				entryValues[last] = null; // gc help
			}
			return true;
		}
		return false;
	}

	public boolean containsEntry(String entryName) {
		return indexOfName(entryNames, entryCount, entryName) >= 0;
	}

	public void addRemoved(String entryName) {
		empty = false;
		int i = removedCount++;
		if (i >= removedNames.length)
			removedNames = SupportUtils.growStringArray(removedNames);
		removedNames[i] = entryName;
	}

	public boolean cancelRemoved(String entryName) {
		int index = indexOfName(removedNames, removedCount, entryName);
		if (index >= 0) {
			int last = --removedCount;
			if (index != last) {
				removedNames[index] = removedNames[last];
			}
			return true;
		}
		return false;
	}

	public boolean containsRemoved(String entryName) {
		return indexOfName(removedNames, removedCount, entryName) >= 0;
	}

	public Location get(String entryName) {
		if (!empty) {
			int index = indexOfName(entryNames, entryCount, entryName);
			if (index >= 0)
				return entryValues[index];
		}
		return null;
	}

	/**
	 * Searches from the end and returns the highest matching index. name must not be null, since
	 * equals is called on it.
	 */
	private static int indexOfName(String[] names, int count, String name) {
		while (count-- > 0) {
			if (name.equals(names[count]))
				return count;
		}
		return -1;
	}

	public void replay(ObjectSession session, BTreeIndex index, JournalWriter journal) {
		if (empty) 
			return;

		StringValue tr = (StringValue)index.newKey();
		ObjectIdValue2 value = (ObjectIdValue2)index.getValueHolder();

		// Removals run before inserts, so a name that is both removed and put ends up present in
		// the index.
		String[] names = removedNames;
		int n = removedCount;
		while (n-- > 0) {
			tr.setValue(names[n]);
			index.remove(tr, null);
		}

		names = entryNames;
		Location[] entries = entryValues;
		n = entryCount;
		while (n-- > 0) {
			tr.setValue(names[n]);
			Location entry = entries[n];
			// A position of zero or below marks an object that has not been stored yet. Its
			// getSize() value indexes the journal's new entries, which hold the real positions
			// after JournalWriter.replay.
			if (entry.getPosition() <= 0)
				entry = journal.getEntry(entry.getSize());
			value.loadFrom(entry);
			index.insert(tr, value);
		}

		session.updateRoots(entryCount, entries);
	}

	public void write(PackedBuffer sb) {
		sb.writeBoolean(empty);
		if (!empty) {
			sb.writePackedInt(entryCount);
			sb.writeObjectsRange(entryNames, entryCount);
			sb.writeReferencesRange(entryValues, entryCount);

			sb.writePackedInt(removedCount);
			sb.writeObjectsRange(removedNames, removedCount);
		}
	}

	public void read(PackedBuffer sb) {
		empty = sb.readBoolean();
		if (!empty) {
			entryCount = sb.readPackedInt();
			entryNames = sb.readStringsBuffer(entryNames, entryCount);
			entryValues = sb.readReferencesBuffer(entryValues, entryCount);

			removedCount = sb.readPackedInt();
			removedNames = sb.readStringsBuffer(removedNames, removedCount);
		}
	}

	/**
	 * The result is sorted and free of duplicates. Because the array passed to toArray has the
	 * input's length, a shorter result ends with a null. Example: [A, B, C] with B removed gives
	 * [A, C, null].
	 */
	public String[] mergeNames(String[] logForClass) {
		if (empty)
			return logForClass;

		TreeSet<String> classes = new TreeSet<>(Arrays.asList(logForClass));
		int n = removedCount; 
		while (n-- > 0)
			classes.remove(removedNames[n]);
		n = entryCount; 
		while (n-- > 0)
			classes.add(entryNames[n]);
		return classes.toArray( new String[logForClass.length] );
	}
}
