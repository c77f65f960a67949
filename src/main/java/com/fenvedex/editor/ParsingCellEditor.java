/*
 * Backs typed-value cells with a text field whose document parses the whole text after every
 * insertion or removal; if parsing fails it restores the previous text and caret and beeps. Each
 * nested subclass supplies parseValue, which throws IllegalArgumentException, usually
 * NumberFormatException, for bad text. While typing, a NumberFormatException is retried with "0"
 * appended so prefixes such as "-" or "1e" stay editable. getCellEditorValue parses strictly and
 * returns null for such text, which makes stopCellEditing beep and cancel.
 */
package com.fenvedex.editor;

import com.fenvedex.field.collection.LocaleType;

import java.awt.Toolkit;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Locale;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.PlainDocument;

//
// ----------------------------------------------------------------------------
// Validating cell editors:
//
// Each editor uses a parsing text field whose document:
// 1. Validates the textual value using the editor's parsing method.
// 2. Blocks insertion and removal of text making the value invalid.
//
// ----------------------------------------------------------------------------
//
public abstract class ParsingCellEditor extends ObjectCellEditor {

	ParsingCellEditor() {
		super(new ParsingTextField());
		// Wires the field and document back to this editor; until document.textField is set, the
		// document drops every insert and removal.
		ParsingTextField textField = (ParsingTextField)editorComponent;
		textField.owner = this;
		ParsingDocument document = (ParsingDocument)textField.getDocument();
		document.textField = textField;
		document.owner = this;
	}

//	---------------------------------------------------------------------------
//	setValue
//	---------------------------------------------------------------------------
//
	public final void setValue(Object value) {
		// A null value shows as "0"; an empty string is kept as is because it skips parsing.
		String s = (value != null) ? value.toString() : "0";
		try {
			if (s.length() > 0) {
				// Text that fails even with the "0" fallback is replaced by "0".
				parseWithFallback(s);
			}
			((ParsingTextField)editorComponent).setText(s);
		} catch (IllegalArgumentException e) {
			((ParsingTextField)editorComponent).setText("0");
		}
	}

//	---------------------------------------------------------------------------
//	getCellEditorValue
//	---------------------------------------------------------------------------
//
	public final Object getCellEditorValue() {
		try {
			// No fallback here: "-" or "1e" give null, so an unfinished entry cannot be committed.
			return parseValue(((ParsingTextField)editorComponent).getText());
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

//	---------------------------------------------------------------------------
//	parseValue
//	---------------------------------------------------------------------------
//
	abstract Object parseValue(String text);

//	---------------------------------------------------------------------------
//	parseWithFallback
//	---------------------------------------------------------------------------
//
	private final void parseWithFallback(String text) {
		try {
			parseValue(text);
		} catch (NumberFormatException e) {
			// Example: for Integer, "-" fails but "-0" parses; for Double, "1e" fails but "1e0"
			// parses. A failure here propagates to the caller.
			parseValue(text + "0");
		}
	}


//	---------------------------------------------------------------------------
//	stopCellEditing
//	---------------------------------------------------------------------------
//
	public boolean stopCellEditing() {
		// Example: empty text fails most parsers, so this beeps, cancels the edit and returns
		// false.
		if (getCellEditorValue() != null) {
			return super.stopCellEditing();
		}
		else {
			Toolkit.getDefaultToolkit().beep();
			super.cancelCellEditing();
			return false;
		}
	}

//	===========================================================================
//	class ParsingTextField
//	===========================================================================
//
	private static final class ParsingTextField extends JTextField {

		ParsingCellEditor owner;
		private String initialText = "";

		ParsingTextField() {
			super(new ParsingDocument(), "", 1);
		}

	}

//	===========================================================================
//	class ParsingDocument
//	===========================================================================
//
	private static final class ParsingDocument extends PlainDocument {

		ParsingCellEditor owner;
		JTextField textField;

		public void insertString(int offset, String s, AttributeSet a) {
			if (textField != null) {
				try {
					// Text and caret are captured before the change so validateText can put them
					// back.
					String originalText = getText(0, getLength());
					int originalPosition = textField != null ? textField.getCaretPosition() : 0;
					// The insert is applied first, and then the whole resulting text is checked,
					// not just the inserted piece.
					super.insertString(offset, s, a);
					validateText(originalText, originalPosition);
				} catch (javax.swing.text.BadLocationException e) {}
			}
		}

		public void remove(int offset, int length) {
			if (textField != null) {
				try {
					String originalText = getText(0, getLength());
					int originalPosition = textField != null ? textField.getCaretPosition() : 0;
					super.remove(offset, length);
					validateText(originalText, originalPosition);
				} catch (javax.swing.text.BadLocationException e) {}
			}
		}

		// Restores the original text and caret if the new text does not parse.
		private void validateText(String originalText, int originalPosition) throws javax.swing.text.BadLocationException {
			try {
				// Without an owner, the change is kept unchecked.
				if (owner == null) {
					return;
				}
				String s = getText(0, getLength());
				// Empty text is always accepted, so a field can be cleared completely while
				// typing.
				if (s.length() > 0) {
					owner.parseWithFallback(s);
				}
			} catch (IllegalArgumentException e) {
				// These super calls skip the overridden methods, so restoring the text is not
				// validated again.
				super.remove(0, getLength());
				super.insertString(0, originalText, null);
				textField.setCaretPosition(originalPosition);
				Toolkit.getDefaultToolkit().beep();
			}
		}

	}

//	===========================================================================
//	class ByteCellEditor
//	===========================================================================
//
	public static final class ByteCellEditor extends ParsingCellEditor {

		Object parseValue(String text) {
			// Byte holds -128 to 127: typing "8" after "12" makes "128", which fails and is
			// undone.
			return new Byte(text);
		}

	}

//	===========================================================================
//	class ShortCellEditor
//	===========================================================================
//
	public static final class ShortCellEditor extends ParsingCellEditor {

		Object parseValue(String text) {
			return new Short(text);
		}

	}

//	===========================================================================
//	class IntegerCellEditor
//	===========================================================================
//
	public static final class IntegerCellEditor extends ParsingCellEditor {

		Object parseValue(String text) {
			// A lone "-" is accepted while typing because "-0" parses.
			return new Integer(text);
		}

	}

//	===========================================================================
//	class PositiveIntegerCellEditor
//	===========================================================================
//
	public static final class PositiveIntegerCellEditor extends ParsingCellEditor {

		Object parseValue(String text) {
			// A leading minus is rejected before parsing, so the "0" fallback cannot rescue "-".
			if (text.startsWith("-")) {
				throw new NumberFormatException();
			}
			int i = Integer.parseInt(text);
			// Zero is rejected as well, so "0" cannot be typed first, and deleting the "1" of "10"
			// is undone.
			if (i <= 0) {
				throw new NumberFormatException();
			}
			return new Integer(i);
		}

	}

//	===========================================================================
//	class LongCellEditor
//	===========================================================================
//
	public static final class LongCellEditor extends ParsingCellEditor {

		Object parseValue(String text) {
			return new Long(text);
		}

	}

//	===========================================================================
//	class PositiveLongCellEditor
//	===========================================================================
//
	public static final class PositiveLongCellEditor extends ParsingCellEditor {

		Object parseValue(String text) {
			if (text.startsWith("-")) {
				throw new NumberFormatException();
			}
			long l = Long.parseLong(text);
			if (l <= 0L) {
				throw new NumberFormatException();
			}
			return new Long(l);
		}

	}

//	===========================================================================
//	class FloatCellEditor
//	===========================================================================
//
	public static final class FloatCellEditor extends ParsingCellEditor {

		Object parseValue(String text) {
			// The fallback keeps "." and "-" editable as ".0" and "-0", and "1e" as "1e0".
			return new Float(text);
		}

	}

//	===========================================================================
//	class DoubleCellEditor
//	===========================================================================
//
	public static final class DoubleCellEditor extends ParsingCellEditor {

		Object parseValue(String text) {
			return new Double(text);
		}

	}

//	===========================================================================
//	class NonNegativeIntegerCellEditor
//	===========================================================================
//
	public static final class NonNegativeIntegerCellEditor extends ParsingCellEditor {

		Object parseValue(String text) {
			// A minus is rejected before parsing, while "0" is allowed.
			if (text.startsWith("-")) {
				throw new NumberFormatException();
			}
			int i = Integer.parseInt(text);
			if (i < 0) {
				throw new NumberFormatException();
			}
			return new Integer(i);
		}

	}

//	===========================================================================
//	class SixDigitIntegerCellEditor
//	===========================================================================
//
	public static final class SixDigitIntegerCellEditor extends ParsingCellEditor {

		Object parseValue(String text) {
			int i = Integer.parseInt(text);
			// Accepts 0 to 999999. A lone "-" passes while typing because "-0" parses as 0, but
			// any digit after it gives a negative number and is rejected.
			if (i < 0 || i > 999999) {
				throw new NumberFormatException();
			}
			return new Integer(i);
		}

	}

//	===========================================================================
//	class RangeIntegerCellEditor
//	===========================================================================
//
	public static final class RangeIntegerCellEditor extends ParsingCellEditor {

		int minValue;
		int maxValue;

		/**
		 * Both bounds are inclusive.
		 */
		RangeIntegerCellEditor(int min, int max) {
			minValue = min;
			maxValue = max;
		}

		Object parseValue(String text) {
			int i = Integer.parseInt(text);
			// Every intermediate text must be in range: with a minimum of 10, a first digit "1" on
			// its own is rejected.
			if (i < minValue || i > maxValue) {
				throw new NumberFormatException();
			}
			return new Integer(i);
		}

	}

//	===========================================================================
//	class CharacterCellEditor
//	===========================================================================
//
	public static final class CharacterCellEditor extends ParsingCellEditor {

		Object parseValue(String text) {
			switch (text.length()) {
			case 1:
				return new Character(text.charAt(0));
			case 2:
				if (text.charAt(0) == '\\') {
					return new Character(text.charAt(1));
				}
				break;
			case 3:
			case 4:
			case 5:
			case 6:
				if (text.startsWith("\\u")) {
					int c = Integer.parseInt(text.substring(2), 16);
					return new Character((char)c);
				}
				break;
			}
			throw new NumberFormatException();
		}

	}

//	===========================================================================
//	class BigIntegerCellEditor
//	===========================================================================
//
	public static final class BigIntegerCellEditor extends ParsingCellEditor {

		Object parseValue(String text) {
			// The fallback keeps "-" editable as "-0".
			return new BigInteger(text);
		}

	}

//	===========================================================================
//	class BigDecimalCellEditor
//	===========================================================================
//
	public static final class BigDecimalCellEditor extends ParsingCellEditor {

		Object parseValue(String text) {
			// The fallback keeps "-" and "1e" editable as "-0" and "1e0".
			return new BigDecimal(text);
		}

	}

//	===========================================================================
//	class LocaleCellEditor
//	===========================================================================
//
	public static final class LocaleCellEditor extends ParsingCellEditor {

		Object parseValue(String text) {
			Locale locale = LocaleType.parseLocale(text);
			if (locale == null) {
				// A plain IllegalArgumentException gets no retry with "0", so every typed prefix
				// must itself parse as a locale.
				throw new IllegalArgumentException();
			}
			return locale;
		}

	}

}
