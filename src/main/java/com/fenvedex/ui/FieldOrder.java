/*
 * Three orderings; their declaration order matches the panel's combo entries.
 */
package com.fenvedex.ui;

public enum FieldOrder {
	USER_DEFINED, BY_TYPE, BY_NAME
}
