package com.fenvedex.export;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Stack;

/**
 * This class is a simple indenting xml writer.
 */
public final class XmlWriter extends PrintWriter
{
	private int depth;
	private boolean afterOpen;
	private Stack openTags = new Stack();
	
	/**
	 * Creates a new xml writer for a specific file.
	 */
	public XmlWriter(String iPath) throws IOException {
		// Wraps a PrintWriter inside another. Closing this writer closes the whole chain down to
		// the file.
		super(new PrintWriter(new BufferedWriter(new FileWriter(iPath))));
	}

	/**
	 * Writes an xml open tag.
	 */
	public void openTag(String name) {
		// Each open tag starts on a new line, one tab deeper than its parent.
		println();
		++depth;
		indent();
		print('<');
		print(name);
		print('>');
		afterOpen = true;
		openTags.push(name);
	}

	/**
	 * Writes an xml close tag.
	 */
	public void closeTag(String name) {
		// A close tag right after its open tag stays on the same line, so a text-only element
		// comes out as <a>text</a>.
		if(!afterOpen) {
			println();
			indent();
		}
		print("</");
		print(name);
		print('>');
		--depth;
		afterOpen = false;
		// The popped name is not compared with the given one, so callers must close tags in
		// reverse order. More closes than opens throw EmptyStackException.
		openTags.pop();
	}

	/**
	 * Writes indentions.
	 */
	void indent() {
		for (int i = depth; --i>=0;) {
			print('\t');
		}
	}

	/**
	 * Writes a text string.
	 */
	public void writeText(String str)
	{
		// A null string reaches print, which writes "null".
		if(str != null && needsEscape(str)) {
			str = escape(str);
		}
		print(str);
	}

	/**
	 * Tests whether a string requires escape before xml inclusion.
	 */
	private static boolean needsEscape(String str)
	{
		int n = str.length();
		for(int i = 0; i < n; i++) {
			char ch = str.charAt(i);
			// Characters above 127 also force escaping, so the output stays ASCII.
			if(ch == '<' || ch == '>' || ch == '&' || ch > 127) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Escapes a string before writing xml.
	 */
	private static String escape(String str)
	{
		StringBuffer buf = new StringBuffer();
		int n = str != null ? str.length() : 0;
		for(int i = 0; i < n; i++) {
			char ch = str.charAt(i);
			switch(ch) {
				case '<':
					buf.append("&lt;");
					break;
				case '>':
					buf.append("&gt;");
					break;
				case '&':
					buf.append("&amp;");
					break;
				default:
					if(ch > 0x7F) {
						// Padding yields exactly four hex digits: 0xE9 becomes "&#x00e9;".
						String hex = "0000" + Integer.toHexString(ch);
						buf.append("&#x");
						buf.append(hex.substring(hex.length() - 4));
						buf.append(';');
					} else {
						buf.append(ch);
					}
					break;
			}
		}
		return buf.toString();
	}

}
