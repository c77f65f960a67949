/*
 * Holds one shared message string for reporting a malformed class file.
 */
package com.fenvedex.enhancer;

public interface ClassFormatMessages {
	String badFormatMessage = "Bad class file format.";
}
