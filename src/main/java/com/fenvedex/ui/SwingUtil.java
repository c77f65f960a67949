/*
 * Swing helpers: they supply list colours and a default font from the look and feel and the
 * installed fonts, lazily built shared borders, popup placement, tree-path editing, and option
 * dialogs with keyboard shortcuts. The border and font getters build their object on the first
 * call and hand out the same instance afterwards, and getInsetBorder builds on getSunkenBorder.
 * showOptionDialogWithIcon wires key bindings and mnemonics into a JOptionPane before showing it
 * modally. It uses bindKeyShortcut and a recursive search for buttons by caption.
 */
package com.fenvedex.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.tree.TreePath;

public class SwingUtil
{
	public static Color getListBackground()
	{
		// Yields null when the look and feel has no such entry.
		return (Color) UIManager.get("List.background");
	}

	public static Color getListForeground()
	{
		return (Color) UIManager.get("List.foreground");
	}

	public static void setFontRecursive(Component parentComponent, Font font)
	{
		parentComponent.setFont(font);

		if (parentComponent instanceof Container)
		{
			Component[] childComponents = ((Container) parentComponent).getComponents();

			// Applies the font depth-first to every descendant, visiting children from last to
			// first.
			for (int i = childComponents.length;--i >= 0;)
			{
				setFontRecursive(childComponents[i], font);
			}
		}
	}

	public static String getDefaultFontName()
	{
		// use the standard Arial font (if available)
		List<String> fontNames = Arrays.asList(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());

		// "Dialog" is a Java logical font name, so the fallback always resolves to some font.
		return fontNames.contains("Arial") ? "Arial" : "Dialog";
	}

	private static Font font = null;

	public static Font getFont()
	{
		if (font == null)
		{
			// Built once as a 12-point plain font in the default family and shared by every caller
			// afterwards.
			font = new Font(getDefaultFontName(), Font.PLAIN, 12);
		}

		return font;
	}

	private static Border sunkenBorder = null;

	public static Border getSunkenBorder()
	{
		if (sunkenBorder == null)
		{
			sunkenBorder = new AbstractBorder()
			{
				public void paintBorder(Component c, Graphics g, int x, int y, int w, int h)
				{
					// Draws a one-pixel frame with gray top and left edges and white bottom and
					// right edges, so the area looks pressed in; the insets of 1 on every side
					// match it.
					g.translate(x, y);

					g.setColor(Color.gray);
					g.drawLine(0, 0, 0, h - 1);
					g.drawLine(1, 0, w - 1, 0);

					g.setColor(Color.white);
					g.drawLine(w - 1, 0, w - 1, h - 1);
					g.drawLine(0, h - 1, w - 1, h - 1);
				}

				public Insets getBorderInsets(Component c)
				{
					return new Insets(1, 1, 1, 1);
				}

				public Insets getBorderInsets(Component c, Insets insets)
				{
					// This variant fills in the caller's Insets object instead of allocating a new
					// one.
					insets.bottom = insets.right = insets.top = insets.left = 1;

					return insets;
				}
			};
		}

		return sunkenBorder;
	}

	private static Border insetBorder = null;

	public static Border getInsetBorder()
	{
		if (insetBorder == null)
		{
			// Wraps the one-pixel sunken frame in padding of 2 and 3 pixels, giving total insets
			// of 3 at top and bottom and 4 at left and right.
			insetBorder = BorderFactory.createCompoundBorder(getSunkenBorder(), BorderFactory.createEmptyBorder(2, 3, 2, 3));
		}

		return insetBorder;
	}

	private static Border raisedBorder = null;

	public static Border getRaisedBorder()
	{
		if (raisedBorder == null)
		{
			raisedBorder = new AbstractBorder()
			{
				public void paintBorder(Component c, Graphics g, int x, int y, int w, int h)
				{
					// Draws two light lines at the top and left (white outside, light gray inside)
					// and one black line at the bottom and right, matching insets of 2, 2, 1, 1.
					g.translate(x, y);

					g.setColor(Color.white);
					g.drawLine(0, 0, 0, h - 1);
					g.drawLine(1, 0, w - 1, 0);

					g.setColor(Color.lightGray);
					g.drawLine(1, 1, 1, h - 2);
					g.drawLine(1, 1, w - 2, 1);

					g.setColor(Color.black);
					g.drawLine(w - 1, 1, w - 1, h - 1);
					g.drawLine(1, h - 1, w - 1, h - 1);
				}

				public Insets getBorderInsets(Component c)
				{
					return new Insets(2, 2, 1, 1);
				}

				public Insets getBorderInsets(Component c, Insets insets)
				{
					insets.top = insets.left = 2;
					insets.bottom = insets.right = 1;

					return insets;
				}
			};
		}

		return raisedBorder;
	}

	private static Border bevelBorder = null;

	public static Border getBevelBorder()
	{
		if (bevelBorder == null)
		{
			// A lowered bevel with white and light gray as outer and inner highlight and black and
			// gray as outer and inner shadow; LabeledPanel frames its body with it.
			bevelBorder = BorderFactory.createBevelBorder(BevelBorder.LOWERED, Color.white, Color.lightGray, Color.black, Color.gray);
		}

		return bevelBorder;
	}

	public static JComponent createSeparatorPanel(int marginTop, int marginBottom)
	{
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		// The empty border supplies the vertical margins, and the BorderLayout centre stretches
		// the separator across the full width.
		panel.setBorder(BorderFactory.createEmptyBorder(marginTop, 0, marginBottom, 0));
		panel.add(new JSeparator());

		return panel;
	}

	public static void adjustPopupLocation(JPopupMenu menu, Point p)
	{
		// Changes p in place and returns nothing, so callers read the adjusted point afterwards;
		// BOTTOM_SPACE keeps the lowest 42 pixels of the screen out of bounds for the menu.
		final int BOTTOM_SPACE = 42;

		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension menuSize = menu.getPreferredSize();

		// make sure the menu does not exceed the screen boundaries
		if (p.x + menuSize.width > screenSize.width)
		{
			// Flips the menu to the left of the point: on a 1024-wide screen, x 900 with a
			// 200-wide menu gives 1100 > 1024, so x becomes 700.
			p.x -= menuSize.width;
		}

		if (p.y + menuSize.height > screenSize.height - BOTTOM_SPACE)
		{
			// Flips the menu upward in the same way, measured against the screen height less
			// BOTTOM_SPACE.
			p.y -= menuSize.height;
		}
	}

	public static TreePath parentPath(TreePath path)
	{
		Object[] parentPath = path.getPath();
		// The path needs at least two elements: a one-element path leaves an empty array, which
		// the TreePath constructor rejects.
		Object[] grandParentPath = new Object[parentPath.length - 1];
		System.arraycopy(parentPath, 0, grandParentPath, 0, grandParentPath.length);

		return new TreePath(grandParentPath);
	}

	public static TreePath appendPath(TreePath path, Object last)
	{
		Object[] head = path.getPath();
		Object[] tail = new Object[head.length + 1];
		// Copies into a new array one element longer, so the given path is left unchanged.
		System.arraycopy(head, 0, tail, 0, head.length);
		tail[head.length] = last;

		return new TreePath(tail);
	}

	public static void relayoutOnResize(Component componentToWatch, final Container componentToLayout)
	{
		componentToWatch.addComponentListener(new ComponentAdapter()
		{
			public void componentResized(ComponentEvent event)
			{
				// Runs the target's layout again each time the watched component's size changes.
				componentToLayout.doLayout();
			}
		});
	}

	public static int showOptionDialog(Component parentComponent, Object message, String title, int optionType, int messageType)
	{
		// A null icon lets JOptionPane choose the default icon for messageType.
		return showOptionDialogWithIcon(parentComponent, message, title, optionType, messageType, null);
	}

	public static int showOptionDialogWithIcon(Component parentComponent, Object message, String title, int optionType, int messageType, Icon icon)
	{
		JOptionPane optionPane = new JOptionPane(message, messageType, optionType, icon);
		JDialog dialog = optionPane.createDialog(parentComponent, title);

		// Left and right arrows are replayed on the dialog as Shift+Tab and Tab, which moves focus
		// between the buttons.
		bindKeyShortcut(optionPane, KeyEvent.VK_LEFT, 0, dialog, KeyEvent.VK_TAB, KeyEvent.SHIFT_MASK);
		bindKeyShortcut(optionPane, KeyEvent.VK_RIGHT, 0, dialog, KeyEvent.VK_TAB, 0);

		// A bare Y, N, O or C is replayed as Alt plus that letter, which fires the mnemonic set
		// just below on the matching button.
		bindKeyShortcut(optionPane, KeyEvent.VK_Y, 0, dialog, KeyEvent.VK_Y, KeyEvent.ALT_MASK);
		bindKeyShortcut(optionPane, KeyEvent.VK_N, 0, dialog, KeyEvent.VK_N, KeyEvent.ALT_MASK);
		bindKeyShortcut(optionPane, KeyEvent.VK_O, 0, dialog, KeyEvent.VK_O, KeyEvent.ALT_MASK);
		bindKeyShortcut(optionPane, KeyEvent.VK_C, 0, dialog, KeyEvent.VK_C, KeyEvent.ALT_MASK);

		// Mnemonics attach only to buttons whose caption equals these words exactly; other
		// captions keep none.
		setButtonMnemonic(optionPane, "Yes", 'Y');
		setButtonMnemonic(optionPane, "No", 'N');
		setButtonMnemonic(optionPane, "OK", 'O');
		setButtonMnemonic(optionPane, "Cancel", 'C');

		// show blocks until the dialog closes, because createDialog makes it modal, and dispose
		// then releases it.
		dialog.show();
		dialog.dispose();

		Object value = optionPane.getValue();

		// getValue holds the chosen option as an Integer; closing the window leaves a non-Integer
		// value such as null, which gives -1, the same as JOptionPane.CLOSED_OPTION.
		return (value instanceof Integer) ? (Integer) value : -1;
	}

	private static void bindKeyShortcut(JComponent src, int srcKey, int srcModifiers, final Component dst, final int dstKey, final int dstModifiers)
	{
		// The binding fires whenever focus is anywhere inside src. It posts a synthetic press and
		// release of dstKey with dstModifiers to dst, with the key code reused as the key
		// character.
		src.registerKeyboardAction(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				dst.dispatchEvent(new KeyEvent(dst, KeyEvent.KEY_PRESSED, 0, dstModifiers, dstKey, (char) dstKey));
				dst.dispatchEvent(new KeyEvent(dst, KeyEvent.KEY_RELEASED, 0, dstModifiers, dstKey, (char) dstKey));
			}
		},
			KeyStroke.getKeyStroke(srcKey, srcModifiers, false),
			JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
	}

	public static void setButtonMnemonic(Component parentComponent, String buttonName, char mnemonic)
	{
		JButton button = findButtonByText(parentComponent, buttonName);

		if (button != null)
		{
			button.setMnemonic(mnemonic);
		}
	}

	private static JButton findButtonByText(Component parentComponent, String buttonName)
	{
		// The caption must match exactly, including case.
		if (parentComponent instanceof JButton && ((JButton) parentComponent).getText().equals(buttonName))
		{
			return (JButton) parentComponent;
		}

		if (parentComponent instanceof Container)
		{
			Component[] childComponents = ((Container) parentComponent).getComponents();

			// Searches depth-first from the last child, so when several buttons share a caption,
			// the first one found in this reversed order wins.
			for (int i = childComponents.length;--i >= 0;)
			{
				JButton button = findButtonByText(childComponents[i], buttonName);

				if (button != null)
				{
					return button;
				}
			}
		}

		return null;
	}
}
