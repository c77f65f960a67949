/*
 * Renders MemberEntry list cells with one reused panel holding three labels in a row: the icon
 * with the type text, then the name, then the signature. The constructor sets the fonts from
 * display settings once. Each call to getListCellRendererComponent recolors and refills those
 * labels for the given entry and returns the panel itself, so every row of the list is painted by
 * this one component.
 */
package com.fenvedex.query.op;

import com.fenvedex.settings.DisplaySettings;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

public final class ItemRenderer extends JPanel implements ListCellRenderer {
	private JLabel typeLabel;
	private JLabel nameLabel;
	private JLabel valueLabel;

	public ItemRenderer() {
		typeLabel = new JLabel();
		nameLabel = new JLabel();
		valueLabel = new JLabel();
		setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		add(typeLabel);
		add(nameLabel);
		add(valueLabel);
		typeLabel.setForeground(Color.black);
		valueLabel.setForeground(Color.black);
		Font font = DisplaySettings.getInstance().getLeftTabbedWindowsStyle().getFont();
		typeLabel.setFont(font);
		valueLabel.setFont(font);
		nameLabel.setFont(font);
	}

	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		// The list must hold MemberEntry values, because anything else fails this cast.
		MemberEntry item = (MemberEntry) value;
		if (isSelected) {
			setBackground(list.getSelectionBackground());
			Color c = list.getSelectionForeground();
			typeLabel.setForeground(c);
			nameLabel.setForeground(c);
			valueLabel.setForeground(c);
		} else {
			setBackground(list.getBackground());
			typeLabel.setForeground(Color.black);
			// Unselected names take their entry's kind color, for example blue for fields and red
			// for methods.
			nameLabel.setForeground(item.getColor());
			valueLabel.setForeground(Color.black);
		}
		typeLabel.setIcon(item.getIcon());
		typeLabel.setText(item.getTypeText());
		nameLabel.setText(item.getName());
		valueLabel.setText(item.getSignature());
		// The font is derived from the current one on every call, so a bold text entry does not
		// leave the next plain row bold.
		nameLabel.setFont(nameLabel.getFont().deriveFont(item.isText() ? Font.BOLD : Font.PLAIN));
		// Lays the labels out again for their new texts before the panel is returned for painting.
		doLayout();
		return this;
	}
}
