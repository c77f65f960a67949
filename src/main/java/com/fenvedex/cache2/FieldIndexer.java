/*
 * Maps the column layout that a display view defines for a user class onto indexes of the class's
 * fields, caching one array per class for the browser view and another for the summary view.
 * Entries are a field index, -2 for the "<id>" column or -1 for a column that matches no field;
 * ObjectDelegate uses these arrays to order and label object children.
 */
package com.fenvedex.cache2;

import com.fenvedex.settings.DisplaySettings;
import com.fenvedex.client.settings.views.ClassView;
import com.fenvedex.meta.FieldMeta;
import com.fenvedex.meta.UserClassMeta;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Singleton.
 */
public class FieldIndexer {

	private static FieldIndexer instance = new FieldIndexer();
	
	public static FieldIndexer getInstance() {
		return instance;
	}
	
	// Instance API
	
	private HashMap plainCache = new HashMap(31, 0.5F);
	private HashMap indexCache = new HashMap(31, 0.5F);


	// Public API
	
	final int[] indexesFor(UserClassMeta meta, boolean cosmetic) {
		HashMap cache = cosmetic ? indexCache : plainCache;
		int[] indexes = (int[]) cache.get(meta);
		if (indexes == null) {
			ClassView config = resolve(meta, cosmetic);
			// Without a view nothing is cached and null is returned, so the lookup is repeated on
			// each call and callers fall back to meta field order.
			if (config == null)
				return null;
			indexes = computeIndexes(meta, config, cosmetic);
			cache.put(meta, indexes);
		}
		return indexes;
	}
	
	/**
	 * Cached arrays persist until this is called, so view changes are not seen before then.
	 */
	public void clearCache() {
		plainCache.clear();
		indexCache.clear();
	}
	
	// Implementation hooks
	
	final ClassView resolve(UserClassMeta meta, boolean cosmetic) {
		if (cosmetic) {
			return DisplaySettings.getInstance().getSummaryTab().getView(meta);
		} else {
			return resolveDefault(meta);
		}
	}
	
	ClassView resolveDefault(UserClassMeta meta) {
		return DisplaySettings.getInstance().getBrowserViewTab().getView(meta);
	}
	
	/**
	 * The result has one entry per shown column, starting at -1 so unmatched columns stay -1.
	 */
	final int[] computeIndexes(UserClassMeta meta, ClassView view, boolean preserveStartID) {
		String[] columnNames = columnNames(view, preserveStartID);
			
		final int n = columnNames.length;
		final int[] indexes = new int[n];
		Arrays.fill(indexes, -1);
		int i;
		
		// mark the #id pseudo column
		for (i = 0; i < n; i++) {
			if (columnNames[i].equals("<id>"))
				indexes[i] = -2;
		}
		
		meta.getClassName2();
		
		FieldMeta[] fields = meta.getFields();
		
		int j = fields.length;
		// Fields are scanned from last to first, each claiming the first column whose name is the
		// plain field name or owner class name plus "." plus the field name; if two fields match
		// one column the lower field index, written last, wins.
		while (j-- > 0) { // find the name of field j in indexes
			String name = fields[j].getName2();
			for (i = 0; i < n; i++) {
				String field = columnNames[i];
				if (field.endsWith(name))
					if (field.length() == name.length() || field.equals(fields[j].getOwner().getClassName2() + "." + name)) { // plain or qualified field name
						// Example: columns "<id>", "name", "Person.age" with fields name and age
						// owned by Person give [-2, 0, 1].
						indexes[i] = j;
						break;
					}
			}
		}
		
		return indexes;
	}

	protected String[] columnNames(ClassView view, boolean cosmetic) {
		return view.getShownNames();
	}
	
}
