/*
 * Holds one completion candidate: a field, a method, a free text token, or a declared parameter or
 * variable, built from reflection objects, field metadata or plain strings. Each constructor fixes
 * a kind, the type text, name and signature that the renderer shows, and the label that
 * completeAtCaret inserts into a text field. The kind selects the color and the letter icon.
 * equals compares name, type text and signature, while compareTo orders by name alone.
 */
package com.fenvedex.query.op;

import com.fenvedex.meta.FieldMeta;
import com.fenvedex.ui.CommonUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.swing.Icon;
import javax.swing.JTextField;

public final class MemberEntry implements Comparable {
	private static final int NONE = 0;
	private static final int FIELD = 1;
	private static final int METHOD = 2;
	private static final int TEXT = 3;
	private static final int PARAM = 4;
	private static final int VARARG = 5;
	private static final Color FIELD_COLOR = new Color(0, 0, 255);
	private static final Color METHOD_COLOR = new Color(255, 0, 0);
	private static final Color OTHER_COLOR = new Color(0, 127, 0);
	private static final Color PARAM_COLOR = Color.magenta;
	private static final Color VARARG_COLOR = Color.magenta;
	private static final LetterIcon FIELD_ICON = new LetterIcon('F', FIELD_COLOR);
	private static final LetterIcon METHOD_ICON = new LetterIcon('M', METHOD_COLOR);
	private static final LetterIcon OTHER_ICON = new LetterIcon('O', OTHER_COLOR);
	private static final LetterIcon PARAM_ICON = new LetterIcon('P', PARAM_COLOR);
	private static final LetterIcon VARARG_ICON = new LetterIcon('V', VARARG_COLOR);

	/**
	 * One of the kind constants above; NONE comes only from the no-argument constructor and gives
	 * a white color and an empty icon.
	 */
	private int kind;
	private String typeText;
	private String name;
	/**
	 * Read only for TEXT entries: when true, completion puts spaces around the label.
	 */
	private boolean spaced;
	private String signature;
	/**
	 * Text inserted on completion; for a method it is the name plus "()" when there are no
	 * parameters, otherwise the name plus "(" so that arguments can be typed.
	 */
	private String label;

	public MemberEntry() {
		kind = NONE;
		signature = "";
		typeText = "";
		name = "";
		label = "";
	}

	public MemberEntry(Method m) {
		kind = METHOD;
		name = m.getName();
		Class[] params = m.getParameterTypes();
		// The type text is padded with a space on each side because the renderer lays its labels
		// out with no gap.
		typeText = " " + FieldMeta.toClassName(m.getReturnType().getName()) + " ";
		StringBuffer sb = new StringBuffer();
		sb.append("(");
		for (int i = 0; i < params.length; i++) {
			if (i > 0)
				sb.append(",");
			sb.append(FieldMeta.toClassName(params[i].getName()));
		}
		sb.append(")");
		signature = sb.toString();
		// For example, toString() gets the label "toString()" and equals(Object) gets "equals(".
		label = new StringBuffer().append(m.getName()).append(params.length == 0 ? "()" : "(").toString();
	}

	public MemberEntry(FieldMeta f) {
		kind = FIELD;
		String type = f.getTypeName();
		typeText = " " + FieldMeta.toClassName(type) + " ";
		name = f.getName();
		label = name;
		signature = "";
	}

	public MemberEntry(Field f) {
		kind = FIELD;
		String type = f.getType().getName();
		typeText = " " + FieldMeta.toClassName(type) + " ";
		name = f.getName();
		label = name;
		signature = "";
	}

	/**
	 * Stands for an array's length member; the boolean argument is not read and only selects this
	 * constructor.
	 */
	public MemberEntry(boolean f) {
		kind = FIELD;
		typeText = " int ";
		name = "length";
		label = name;
		signature = "";
	}

	public MemberEntry(String text, boolean end) {
		kind = TEXT;
		signature = " ";
		typeText = " ";
		name = text;
		label = name;
		spaced = end;
	}

	public MemberEntry(String type, String name, boolean vararg) {
		// PairTable passes true, giving VARARG, and ValueTable passes false, giving PARAM.
		kind = vararg ? VARARG : PARAM;
		typeText = " " + type + " ";
		signature = " ";
		this.name = name;
		label = this.name;
	}

	/**
	 * Splices the completed prefix in front of the text after the caret, then puts the caret just
	 * after the inserted label. For example, "a.fo|bar" with label "foo" becomes "a.foobar" with
	 * the caret after "foo".
	 */
	public void completeAtCaret(JTextField text) {
		String oldText = text.getText();
		int offset = text.getCaretPosition();
		String newText = composeText(oldText.substring(0, offset));
		text.setText(new StringBuffer().append(newText).append(oldText.substring(offset)).toString());
		text.setCaretPosition(newText.length());
	}

	// Replaces the identifier being typed at the end of s with this entry's label
	private String composeText(String s) {
		// Text entries are appended without replacing any partly typed word; with spaced set, "x"
		// and the label "and" give "x and ", and "x " gives "x and ".
		if (kind == TEXT) {
			if (!spaced)
				return new StringBuffer().append(s).append(label).toString();
			if (s.endsWith(" "))
				return new StringBuffer().append(s).append(label).append(" ").toString();
			else
				return new StringBuffer().append(s).append(" ").append(label).append(" ").toString();
		}
		// Scans back from the end over identifier characters to find where the partly typed word
		// starts; for "a.fo" the scan stops at the dot, at index 1.
		int i = s.length();
		while (--i >= 0)
			if (!Character.isJavaIdentifierPart(s.charAt(i)))
				break;
		// Every character is an identifier part, or s is empty, so the whole prefix is replaced by
		// the label.
		if (i < 0)
			return label;
		return new StringBuffer().append(s.substring(0, i + 1)).append(label).toString();
	}

	public String getTypeText() {
		return typeText;
	}

	public String getName() {
		return name;
	}

	public Color getColor() {
		switch (kind) {
		case FIELD:
			return FIELD_COLOR;
		case METHOD:
			return METHOD_COLOR;
		case TEXT:
			return OTHER_COLOR;
		case PARAM:
			return PARAM_COLOR;
		case VARARG:
			return VARARG_COLOR;
		}
		// Only the NONE kind reaches here.
		return Color.white;
	}

	public Icon getIcon() {
		switch (kind) {
		case FIELD:
			return FIELD_ICON;
		case METHOD:
			return METHOD_ICON;
		case TEXT:
			return OTHER_ICON;
		case PARAM:
			return PARAM_ICON;
		case VARARG:
			return VARARG_ICON;
		}
		return CommonUtil.getEmptyIcon();
	}

	public boolean isText() {
		return kind == TEXT;
	}

	public String getSignature() {
		return signature;
	}

	/**
	 * Expects another MemberEntry; kind and label play no part, so a parameter and a field with
	 * the same type text and name compare as equal.
	 */
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		MemberEntry item = (MemberEntry) obj;
		return name.equals(item.getName()) && typeText.equals(item.getTypeText())
				&& signature.equals(item.getSignature());
	}

	/**
	 * Orders by name only, so a field and a method with the same name compare as 0 even though
	 * equals may return false for them.
	 */
	public int compareTo(Object obj) {
		if (name == null) {
			return -1;
		}
		MemberEntry item = (MemberEntry) obj;
		return name.compareTo(item.getName());
	}

	/**
	 * A 16 by 16 icon: a colored square inset by 2 pixels on each side, with the letter drawn over
	 * it in white.
	 */
	private static final class LetterIcon implements Icon {
		private static Font FONT = new Font("Dialog", Font.PLAIN, 10);
		private char letter;
		private Color color;

		LetterIcon(char letter, Color c) {
			this.letter = letter;
			color = c;
		}

		public void paintIcon(Component c, Graphics g, int x, int y) {
			g.setColor(color);
			g.fillRect(x + 2, y + 2,
					getIconWidth() - 4, getIconHeight() - 4);

			// The caller's font is saved and restored so that later text drawing on the same
			// Graphics is not affected.
			Font saveFont = g.getFont();
			g.setFont(FONT);
			FontMetrics fm = g.getFontMetrics(FONT);
			int charWidth = fm.charWidth(letter);
			// Centers the letter horizontally; for example, a letter 6 pixels wide starts 5 pixels
			// in.
			int x2 = (getIconWidth() - charWidth) / 2;
			// With the 16-pixel height this gives a baseline 12 pixels below y after the
			// subtraction that follows.
			int y2 = (getIconHeight() + getIconHeight()) / 2;
			y2 -= 4;
			g.setColor(Color.white);
			g.drawString(String.valueOf(letter), x + x2, y + y2);
			g.setFont(saveFont);
		}

		public int getIconWidth() {
			return 16;
		}

		public int getIconHeight() {
			return 16;
		}
	}
}
