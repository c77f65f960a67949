package com.fenvedex.o;

/**
 * Reads and prints the contents of a temporary *.tmp file of ValueList.
 */
public class ValueListViewer {

	private String filePath;

	public static void main(String[] args) {
		// Backslashes are doubled because a single one starts an escape in Java string literals.
		String filePath = "D:\\odb\\files\\values\\odb_2070663793.tmp";
		ValueListViewer vlv = new ValueListViewer(filePath);
		vlv.dumpValues();
	}

	// C'tor
	public ValueListViewer(String filePath) {
		this.filePath = filePath;
	}

	/**
	 * Reads the values and dumps them
	 */
	private void dumpValues() {

		LFL file = new LFL(filePath);
		file.F(3);
		FIR fir = new FIR(file, 1048576);

		// Reads all values
		for (long i = 0; fir.q() > 0; i++) {
			VAL vals = VUT.j(fir);
			System.out.println(i + " -> " + vals + " | " + fir.at());
		}
		// Goes to standard error, apart from the values on standard output.
		System.err.println("END");
	}
}
