/*
 * Sets up the Swing look before the main window opens. launch installs a Metal theme, rewrites
 * UIManager defaults and sets a gray desktop background, then builds ExplorerWindow with the
 * program arguments. The defaults must be in place before the window is built, because components
 * read them when they are created. customizeColors applies a dark blue selection to lists, tables
 * and trees, copies list colors onto trees, and sets the application font on many components, but
 * only under the Windows look and feel. It also narrows tab padding and strips four Ctrl shortcuts
 * from list and tree key maps.
 */
package com.fenvedex.client;

import com.fenvedex.jdo.ErrorMgr;
import com.fenvedex.ui.SwingUtil;

import java.awt.Color;
import java.awt.Insets;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.InputMap;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.metal.DefaultMetalTheme;
import javax.swing.plaf.metal.MetalLookAndFeel;

public class LookAndFeelSetup {

	/**
	 * The active look and feel is found by comparing its class name to this string, so the Windows
	 * class is never referenced directly.
	 */
	private static String windowsLookAndFeelClass = "com.sun.java.swing.plaf.windows.WindowsLookAndFeel";
	private static String metalLookAndFeelClass = "javax.swing.plaf.metal.MetalLookAndFeel";

	public static void launch(String[] appArgs) {
		try {
			installTheme();
			UIManager.put("Desktop.background", Color.gray);
			new ExplorerWindow(appArgs);
		} catch (NoClassDefFoundError e) {
			ErrorMgr.printStackTrace(e);
		}
	}

	/**
	 * Every text font derives from SwingUtil.getFont(), and controls and menus share one gray. The
	 * fields depend on their declaration order: systemFont aliases baseFont, and smallFont reads
	 * systemFont, so both must come after baseFont.
	 */
	private static class AppMetalTheme extends DefaultMetalTheme {
		private FontUIResource baseFont = new FontUIResource(SwingUtil.getFont());
		private FontUIResource systemFont = baseFont;
		/**
		 * deriveFont(11f) keeps the family and style and changes only the size, to 11 points.
		 */
		private FontUIResource smallFont = new FontUIResource(systemFont.deriveFont(11f));
		private ColorUIResource controlColor = new ColorUIResource(208, 208, 208);

		public FontUIResource getControlTextFont() {
			return baseFont;
		}

		public FontUIResource getSystemTextFont() {
			return systemFont;
		}

		public FontUIResource getUserTextFont() {
			return systemFont;
		}

		public FontUIResource getMenuTextFont() {
			return systemFont;
		}

		public FontUIResource getWindowTitleFont() {
			return baseFont;
		}

		public FontUIResource getSubTextFont() {
			return smallFont;
		}

		public ColorUIResource getControl() {
			return controlColor;
		}

		public ColorUIResource getMenuBackground() {
			return controlColor;
		}
	}

	/**
	 * The theme object is set first and the defaults are patched after it. The theme is used by
	 * Metal components, and the patched keys hold under any look and feel.
	 */
	public static void installTheme() {
		MetalLookAndFeel.setCurrentTheme(new AppMetalTheme());
		customizeColors();
	}

	private static void customizeColors() {
		// This flag decides only whether the per-component font overrides below are applied.
		boolean usingWindows = UIManager.getLookAndFeel().getClass().getName().equals(windowsLookAndFeelClass);

		// Selection colors, and tree colors taken from the list
		Color backcolor = UIManager.getColor("List.background");
		// Trees are given the list's background and foreground from the current defaults, so both
		// widgets look the same.
		Color forecolor = UIManager.getColor("List.foreground");
		Color highlightcolor = new Color(128); // dark blue (0x000080)
		Color highlightTextcolor = Color.white;
		// The same selection pair goes to lists, tables and trees, so a selected row looks alike
		// in all three.
		UIManager.put("List.selectionBackground", highlightcolor);
		UIManager.put("List.selectionForeground", highlightTextcolor);
		UIManager.put("Table.selectionBackground", highlightcolor);
		UIManager.put("Table.selectionForeground", highlightTextcolor);
		UIManager.put("Tree.selectionBackground", highlightcolor);
		UIManager.put("Tree.selectionForeground", highlightTextcolor);
		UIManager.put("Tree.background", backcolor);
		UIManager.put("Tree.textBackground", backcolor);
		UIManager.put("Tree.textForeground", forecolor);

		// Under the Windows look and feel, use the application font for all component types
		FontUIResource font = new FontUIResource(SwingUtil.getFont());
		if (usingWindows) {
			// Each prefix becomes a key such as "Button.font". Adding a component type means
			// adding its prefix here.
			String[] componentNames = { "Button", "ToggleButton", "RadioButton", "CheckBox", "MenuBar", "Menu", "PopupMenu", "MenuItem", "CheckBoxMenuItem", "RadioButtonMenuItem",
					"Label", "List", "ComboBox", "ProgressBar", "ToolBar", "ToolTip", "TitledBorder", "OptionPane", "Panel", "ScrollPane", "Viewport", "Table", "TableHeader", "Tree",
					"TextField",
					"TextPane", "EditorPane", "PasswordField", "TextArea", };

			// The loop counts down, but every key is distinct, so the order has no effect.
			for (int i = componentNames.length; i-- > 0;)
				UIManager.put(componentNames[i] + ".font", font);

			// The internal frame title key does not follow the "<name>.font" pattern, so it is set
			// on its own.
			UIManager.put("InternalFrame.titleFont", font);
		}

		// One Insets object serves both tab keys: 1 pixel above and below, 4 pixels left and
		// right.
		Insets tabPadIns = new Insets(1, 4, 1, 4);
		UIManager.put("TabbedPane.tabInsets", tabPadIns);
		UIManager.put("TabbedPane.selectedTabPadInsets", tabPadIns);

		// Unlike the fonts, this applies under every look and feel.
		UIManager.put("Label.foreground", Color.black);

		// remove Ctrl+C, Ctrl+V, Ctrl+P and Ctrl+X from focus input maps of lists and trees
		removeFocusKeys("List");
		removeFocusKeys("Tree");
	}

	/**
	 * Reads "<base>.focusInputMap" from the current defaults. The look and feel must define that
	 * key, or remove throws a NullPointerException. The map is edited in place, so lists or trees
	 * that pick it up afterwards lack these bindings.
	 */
	private static void removeFocusKeys(String base) {
		InputMap inputMap = (InputMap) UIManager.get(base + ".focusInputMap");
		inputMap.remove(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK)); // remove Ctrl+C
		inputMap.remove(KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_MASK)); // remove Ctrl+V
		inputMap.remove(KeyStroke.getKeyStroke(KeyEvent.VK_P, InputEvent.CTRL_MASK)); // remove Ctrl+P
		inputMap.remove(KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_MASK)); // remove Ctrl+X
	}
}
