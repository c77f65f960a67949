/*
 * Keeps, for one persistent class, which fields a viewer shows and in what order, as a shown list
 * and a hidden list of FieldEntry objects. The constructor fills one list from the class metadata.
 * refresh merges the store's current fields into both lists, keeping entries that still match and
 * dropping fields that are gone. After each rebuild both lists are re-sorted and duplicate names
 * across them are qualified with their owner. The stale flag gates refresh: each load sets it true
 * and only invalidate clears it, so the getters reload at most once per invalidate.
 */
package com.fenvedex.client.settings.views;

import com.fenvedex.client.ExplorerWindow;
import com.fenvedex.meta.FieldMeta;
import com.fenvedex.meta.UserClassMeta;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * @exclude
 */
public final class ClassView implements Serializable {

    /**
     * Sort modes for the shown list only; sortFields always keeps the hidden list in name order.
     */
    public static final int SORT_NONE = 0;
    public static final int SORT_BY_TYPE = 1;
    public static final int SORT_BY_NAME = 2;

	private String className;
    private boolean showSelected;
	private ArrayList shownFields;
	private ArrayList hiddenFields;
    private int sortMode = SORT_BY_TYPE;
	/**
	 * True means the lists already match the store. Being transient, it is false after
	 * deserialization, so a restored view reloads on first access.
	 */
	private transient boolean stale;
	
	
	/**
	 * showSelected picks the list that receives every metadata field: true puts them in
	 * shownFields, false in hiddenFields.
	 */
	ClassView(UserClassMeta classMeta, boolean showSelected) {
		className = classMeta.getClassName2();
        this.showSelected = showSelected;
		shownFields = new ArrayList();
		hiddenFields = new ArrayList();
        ArrayList fields = showSelected ? shownFields : hiddenFields;

        FieldMeta[] fieldMetas = classMeta.getFields();
		for (int i = fieldMetas.length; i-- > 0;) {
            fields.add(new FieldEntry(fieldMetas[i]));
		}
		// The "<id>" pseudo entry always starts hidden; removeMissing and typeRank recognise it by
		// its type "<id>".
		hiddenFields.add(new FieldEntry("<id>"));
        sortFields();
		qualifyDuplicates();
		stale = true;
	}

	/**
	 * If the store no longer resolves the class name, the lists stay as they are but are still
	 * marked fresh.
	 */
	void refresh() {
		if (stale) {
			return;
		}
		stale = true;

		UserClassMeta classMeta = (UserClassMeta) ExplorerWindow.instance.getDatabaseSession().getStore().getHandleForName(className, true);
		if (classMeta == null) {
			return;
		}

        ArrayList fields = showSelected ? shownFields : hiddenFields;

        FieldMeta[] fieldMetas = classMeta.getFields();
		for (int i = fieldMetas.length; i-- > 0;) {
			FieldMeta fieldMeta = fieldMetas[i];
			// A field found in either list keeps its place, so the user's shown or hidden choice
			// survives a reload; only fields new to both lists go to the default list.
			if (updateExisting(shownFields, fieldMeta) ||
				updateExisting(hiddenFields, fieldMeta)) {
				continue;
			}

            fields.add(new FieldEntry(fieldMeta));
		}

		removeMissing(shownFields, classMeta);
		removeMissing(hiddenFields, classMeta);
        sortFields();
		qualifyDuplicates();
	}

	/**
	 * Matches by name only. On a type change, the old entry is replaced by a new one at the end of
	 * the same list. Any name match returns true, and the method returns straight after changing
	 * the list.
	 */
	private boolean updateExisting(ArrayList oldFields, FieldMeta newField) {
		for (Iterator i = oldFields.iterator(); i.hasNext();) {
			FieldEntry oldField = (FieldEntry) i.next();
			if (oldField.getName().equals(newField.getName())) {
			    if (!oldField.getType().equals(newField.getTypeName())) { // handle type modification
                    oldFields.remove(oldField);
				    oldFields.add(new FieldEntry(newField));
                }
				return true; // otherwise keep the existing entry
			}
		}
		return false;
	}

	private void removeMissing(ArrayList presentFields, UserClassMeta classMeta) {
		for (Iterator i = presentFields.iterator(); i.hasNext();) {
			FieldEntry oldField = (FieldEntry) i.next();
			if ("<id>".equals(oldField.getType())) {
				continue;
			}
			if (classMeta.getFieldByName(oldField.getName()) == null) {
				i.remove();
			}
		}
	}

	/**
	 * Pools both lists, sorts them by name and qualifies each adjacent pair with equal names: "id"
	 * owned by A and "id" owned by B display as "A.id" and "B.id". Qualification is never undone.
	 */
	private void qualifyDuplicates() {
		int count = shownFields.size() + hiddenFields.size();
		if (count == 0) {
			return;
		}

		// We should qualify duplicated names
		FieldEntry[] fields = new FieldEntry[count];
        int pos = 0;
		for (int i = shownFields.size(); i-- > 0;) {
			fields[pos++] = (FieldEntry) shownFields.get(i);
		}
		for (int i = hiddenFields.size(); i-- > 0;) {
			fields[pos++] = (FieldEntry) hiddenFields.get(i);
		}

		Arrays.sort(fields);
		for (int i = 1; i < count; i++) {
			if (fields[i-1].getName().equals(fields[i].getName())) {
				fields[i-1].qualify();
				fields[i].qualify();
			}
		}
	}

	public void invalidate() {
		stale = false;
	}

    public FieldEntry[] getShownFields() {
        refresh();
        return (FieldEntry[]) shownFields.toArray(new FieldEntry[shownFields.size()]);
    }

    public String[] getShownNames() {
        refresh();
        String[] names = new String[shownFields.size()];
        for (int i = names.length; i-- > 0;) {
            names[i] = shownFields.get(i).toString();
        }
        return names;
    }

	public FieldEntry[] getHiddenFields() {
        refresh();
		return (FieldEntry[]) hiddenFields.toArray(new FieldEntry[hiddenFields.size()]);
    }

    public int getSortMode() {
        return sortMode;
    }

    public void setSortMode(int sortMode) {
        this.sortMode = sortMode;
        sortFields();
    }

    private void sortFields() {
        if (sortMode != SORT_NONE) {
            Collections.sort(shownFields, new Comparator() {
                public int compare(Object left, Object right) {
                    return ((FieldEntry) left).compareWith((FieldEntry) right, sortMode == SORT_BY_TYPE);
                }
            });
        }
        Collections.sort(hiddenFields);
    }

    public void showField(FieldEntry field) {
        shownFields.add(field);
        hiddenFields.remove(field);
        sortFields();
    }

    public void hideField(FieldEntry field) {
        hiddenFields.add(field);
        shownFields.remove(field);
        sortFields();
    }

    /**
     * Swaps the entry with its neighbour and switches to SORT_NONE so later sortFields calls keep
     * this order. The mode changes even if the entry is already first.
     */
    public void moveFieldUp(FieldEntry field) {
        int pos = shownFields.indexOf(field);
        if (pos > 0) {
            shownFields.remove(pos);
            shownFields.add(pos - 1, field);
        }
        sortMode = SORT_NONE;
    }

    public void moveFieldDown(FieldEntry field) {
        int pos = shownFields.indexOf(field);
        if (pos < shownFields.size() - 1) {
            shownFields.remove(pos);
            shownFields.add(pos + 1, field);
        }
        sortMode = SORT_NONE;
    }

    public String getClassName() {
		return className;
	}

    public String toString() {
		return className;
	}

}
