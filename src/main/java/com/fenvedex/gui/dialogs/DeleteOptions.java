/*
 * Holds shared constants: delete modes 0 to 2, single-bit flags where FLAG_ALL is 1 | 2 | 4 = 7
 * and FLAG_MASK is 7 | 0x18 = 31, covering all five flags, and two note strings that each begin
 * with a blank line.
 */
package com.fenvedex.gui.dialogs;

public interface DeleteOptions {

	int DELETE_NONE = 0;
	int DELETE_REFERENCES = 1;
	int DELETE_OBJECTS = 2;

	int FLAG_ONE = 1;
	int FLAG_TWO = 2;
	int FLAG_FOUR = 4;
	int FLAG_ALL = 7;

	int FLAG_EIGHT = 8;
	int FLAG_SIXTEEN = 16;
	int FLAG_MASK = FLAG_ALL | 0x18;

	String DELETE_REFERENCES_NOTE = "\n\nThis operation is mainly for deleting references - not objects.\n" +
			"Immediate physical deletion is done only when direct references\n" +
			"from an Extent or from query results are deleted.\n" +
			"On other cases references are set to null, and objects are deleted\n" +
			"if they become unreachable - by next Garbage Collection run.";

	String DELETE_OBJECTS_NOTE = "\n\nThis operation does not delete objects from the database.\n" +
			"Objects that their class is deleted continue to be valid.";

}
