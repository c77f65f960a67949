/*
 * Starts the explorer user interface and prepares the Swing look before any window exists. main
 * sets a system property, then on the event dispatch thread runs init and only afterwards builds
 * ExplorerWindow with the same arguments. init installs AppTheme as the Metal theme and overrides
 * UIManager colors for list, table and tree selection and for tree text. It also tightens tab
 * insets and removes Ctrl-C, Ctrl-V, Ctrl-P and Ctrl-X from the list and tree focus input maps.
 * AppTheme gives each Metal text role a font built from SwingUtil.getFont, an 11-point variant for
 * sub text, and one gray for controls and menus.
 */
package com.fenvedex;

import com.fenvedex.client.ExplorerWindow;
import com.fenvedex.ui.SwingUtil;

import java.awt.Color;
import java.awt.Insets;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.InputMap;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.metal.DefaultMetalTheme;
import javax.swing.plaf.metal.MetalLookAndFeel;

public class Explorer {

    public static void main(String[] args) {

        // Set before the event-thread task is queued, so it is already in place when init and
        // ExplorerWindow run.
        System.setProperty("com.fenvedex.internal.Explorer", "true");

        SwingUtilities.invokeLater(new Runnable() {
            public final void run() {
                // Must run before ExplorerWindow is created, because components read the UIManager
                // defaults when they are created.
                init(args);

                // Initialize and show the User Interface
                new ExplorerWindow(args);
            }
        });
    }

    public static void init(String[] args) {
        // Only NoClassDefFoundError is caught here; any other exception from these steps reaches
        // the caller.
        try {
            MetalLookAndFeel.setCurrentTheme(new AppTheme());
            // The current list colors are captured so that the tree keys below take the same
            // background and text colors as lists.
            Color basic = UIManager.getColor("List.background");
            Color text = UIManager.getColor("List.foreground");
            // The int constructor packs RGB, so 128 gives red 0, green 0 and blue 128, a dark blue
            // selection background behind white text.
            Color mark = new Color(128);
            Color select = Color.white;

            UIManager.put("List.selectionBackground", mark);
            UIManager.put("List.selectionForeground", select);
            UIManager.put("Table.selectionBackground", mark);
            UIManager.put("Table.selectionForeground", select);
            UIManager.put("Tree.selectionBackground", mark);
            UIManager.put("Tree.selectionForeground", select);
            UIManager.put("Tree.background", basic);
            UIManager.put("Tree.textBackground", basic);
            UIManager.put("Tree.textForeground", text);
            UIManager.put("Desktop.background", Color.gray );

            // One Insets object serves both tab keys: 1 pixel top and bottom, 4 pixels left and
            // right.
            Insets insets = new Insets(1, 4, 1, 4);
            UIManager.put("TabbedPane.tabInsets", insets);
            UIManager.put("TabbedPane.selectedTabPadInsets", insets);

            UIManager.put("Label.foreground", Color.black);
            
            freeKeyBinding("List");
            freeKeyBinding("Tree");
        } catch (NoClassDefFoundError error) {
            // ignore any platform related problems during look and feel initialization
        }
    }

    // Remove the Ctrl-C, Ctrl-V, Ctrl-P and Ctrl-X bindings from the
    // focus input map of the given component type (List or Tree).
    private static void freeKeyBinding(String object) {
        // The map is changed in place, so lists and trees that use this default map after init no
        // longer respond to these four keystrokes.
        InputMap im = (InputMap) UIManager.get(object + ".focusInputMap");
        im.remove(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK));
        im.remove(KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_MASK));
        im.remove(KeyStroke.getKeyStroke(KeyEvent.VK_P, InputEvent.CTRL_MASK));
        im.remove(KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_MASK));
    }

    // MetalLookAndFeel theme with a custom font
    static class AppTheme extends DefaultMetalTheme {
        /**
         * These fields are initialized in declaration order, and subFont must stay after
         * systemFont because it is derived from it.
         */
        private FontUIResource controlFont =
            new FontUIResource(SwingUtil.getFont());
        private FontUIResource systemFont = controlFont;
        /**
         * deriveFont with a float argument changes only the size, giving an 11-point font with the
         * same family and style.
         */
        private FontUIResource subFont =
            new FontUIResource(systemFont.deriveFont(11.0F));
        /**
         * A light gray with red, green and blue all at 208, returned for both control and menu
         * backgrounds.
         */
        private ColorUIResource controlColor = new ColorUIResource(208, 208, 208);

        @Override
        public FontUIResource getControlTextFont() {
            return controlFont;
        }

        @Override
        public FontUIResource getSystemTextFont() {
            return systemFont;
        }

        @Override
        public FontUIResource getUserTextFont() {
            return systemFont;
        }

        @Override
        public FontUIResource getMenuTextFont() {
            return systemFont;
        }

        @Override
        public FontUIResource getWindowTitleFont() {
            return controlFont;
        }

        @Override
        public FontUIResource getSubTextFont() {
            return subFont;
        }

        @Override
        public ColorUIResource getControl() { return controlColor; }

        @Override
        public ColorUIResource getMenuBackground() { return controlColor; }

    }

}
