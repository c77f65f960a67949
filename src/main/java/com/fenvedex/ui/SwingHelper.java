/*
 * Static Swing utilities used across the explorer: list colors from the look and feel, a lazily
 * chosen default font, shared custom borders, TreePath copying, option dialogs with extra keyboard
 * handling, and a resize hook for layout. Fonts and borders are built on first request and cached
 * in static fields, so later calls return the same instance. The dialog helper finds its buttons
 * by label text and maps plain keys onto the focus-traversal and Alt-mnemonic keys that the dialog
 * already handles.
 */
package com.fenvedex.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.tree.TreePath;

/**
 * Helper methods that are missing from Swing.
 */
public final class SwingHelper {

    public static Color getListBackground() {
        // Reads the look-and-feel defaults, so the colors follow the installed look and feel.
        return (Color) UIManager.get("List.background");
    }

    public static Color getListForeground() {
        return (Color) UIManager.get("List.foreground");
    }

    //-------------------------------------------------------------------------
    // Font
    //-------------------------------------------------------------------------

    private static String fontFamily;
    private static Font defaultFont;

    public static String getFontFamily() {
        // Chosen once: Arial when it is installed, otherwise the logical Dialog family.
        if (fontFamily == null) {
            String[] ns = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
            List<String> fontNames = Arrays.asList(ns);
            if (fontNames.contains("Arial")) {
                fontFamily = "Arial";
            } else {
                fontFamily = Font.DIALOG;
            }
        }
        return fontFamily;
    }

    public static Font getDefaultFont() {
        if (defaultFont == null) {
            // Plain 12-point font in the chosen family, cached after the first call.
            defaultFont = new Font(getFontFamily(), Font.PLAIN, 12);
        }

        return defaultFont;
    }

    public static void setFontRecursive(Component c, Font f) {
        // Sets the font on c and then, depth first, on every descendant that exists now; children
        // are visited from last to first.
        c.setFont(f);
        if (c instanceof Container) {
            Component[] cs = ((Container) c).getComponents();
            int i = cs.length;
            while (i-- > 0) {
                setFontRecursive(cs[i], f);
            }
        }
    }

    //-------------------------------------------------------------------------
    // Border
    //-------------------------------------------------------------------------

    private static Border lineBorder;
    private static Border paddedBorder;
    private static Border etchedBorder;
    private static Border bevelBorder;

    public static Border getLineBorder() {
        if (lineBorder == null) {
            // Gray top and left edges with white bottom and right edges give a one-pixel sunken
            // frame.
            lineBorder = new AbstractBorder() {

                public void paintBorder(Component c, Graphics g, int x,
                        int y, int w, int h) {

                    g.translate(x, y);
                    g.setColor(Color.gray);
                    g.drawLine(0, 0, 0, h - 1);
                    g.drawLine(1, 0, w - 1, 0);
                    g.setColor(Color.white);
                    g.drawLine(w - 1, 0, w - 1, h - 1);
                    g.drawLine(0, h - 1, w - 1, h - 1);
                }

                public Insets getBorderInsets(Component c) {
                    return new Insets(1, 1, 1, 1);
                }

                // Fills the caller's Insets instead of allocating new ones, matching the 1-pixel
                // edges painted above.
                public Insets getBorderInsets(Component c, Insets insets) {
                    insets.bottom = 1;
                    insets.right = 1;
                    insets.top = 1;
                    insets.left = 1;
                    return insets;
                }
            };
        }
        return lineBorder;
    }

    public static Border getPaddedBorder() {
        if (paddedBorder == null) {
            // Line border outside, with 2 pixels of vertical and 3 of horizontal padding inside,
            // so the total insets are 3 at top and bottom and 4 at left and right.
            paddedBorder = BorderFactory.createCompoundBorder(getLineBorder(), BorderFactory.createEmptyBorder(2, 3, 2, 3));
        }
        return paddedBorder;
    }

    public static Border getEtchedBorder() {
        if (etchedBorder == null) {
            etchedBorder = new AbstractBorder() {

                public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
                    // Two lines (white, then light gray) run along the top and left, and one black
                    // line along the bottom and right, which is why the insets are 2 at top-left
                    // and 1 at bottom-right.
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

                public Insets getBorderInsets(Component c) {
                    return new Insets(2, 2, 1, 1);
                }

                public Insets getBorderInsets(Component c, Insets insets) {
                    insets.top = 2;
                    insets.left = 2;
                    insets.bottom = 1;
                    insets.right = 1;
                    return insets;
                }
            };
        }
        return etchedBorder;
    }

    public static Border getBevelBorder() {
        if (bevelBorder == null) {
            // Lowered bevel with white and light gray highlights and black and gray shadows.
            bevelBorder = BorderFactory.createBevelBorder(
                    BevelBorder.LOWERED, Color.white, Color.lightGray, Color.black, Color.gray);
        }
        return bevelBorder;
    }

    //-------------------------------------------------------------------------
    // JTree
    //-------------------------------------------------------------------------

    public static TreePath parentPath(TreePath tp) {
        // Drops the last element, so [root, a, b] gives [root, a]. The path needs at least two
        // elements, since TreePath rejects an empty array.
        Object[] objs = tp.getPath();
        Object[] subs = new Object[objs.length - 1];
        System.arraycopy(objs, 0, subs, 0, subs.length);
        return new TreePath(subs);
    }

    public static TreePath appendPath(TreePath tp, Object o) {
        // Copies the path and adds o at the end, so [root, a] plus b gives [root, a, b].
        Object[] objs = tp.getPath();
        Object[] adds = new Object[objs.length + 1];
        System.arraycopy(objs, 0, adds, 0, objs.length);
        adds[adds.length - 1] = o;
        return new TreePath(adds);
    }

    //-------------------------------------------------------------------------
    // JOptionPane
    //-------------------------------------------------------------------------

    public static int showMessage(Component parentComponent,
            Object message, String title, int optionType, int messageType) {
        // A null icon lets JOptionPane use the default icon for the message type.
        return showOptionDialog(parentComponent, message, title, optionType,
                messageType, null);
    }

    public static int showOptionDialog(Component parentComponent,
            Object message, String title, int optionType, int messageType,
            Icon icon) {

        // The dialog from createDialog is modal, so setVisible below blocks until the user answers
        // or closes it.
        JOptionPane pane = new JOptionPane(message, messageType, optionType, icon);
        JDialog dialog = pane.createDialog(parentComponent, title);

        // Left and right arrows are turned into Shift+Tab and Tab, moving focus between the
        // buttons.
        bindKey(pane, KeyEvent.VK_LEFT, 0, dialog, KeyEvent.VK_TAB, InputEvent.SHIFT_MASK);
        bindKey(pane, KeyEvent.VK_RIGHT, 0, dialog, KeyEvent.VK_TAB, 0);
        // Plain Y, N, O and C are turned into Alt plus the same letter, which triggers the
        // mnemonics set below.
        bindKey(pane, KeyEvent.VK_Y, 0, dialog, KeyEvent.VK_Y, InputEvent.ALT_MASK);
        bindKey(pane, KeyEvent.VK_N, 0, dialog, KeyEvent.VK_N, InputEvent.ALT_MASK);
        bindKey(pane, KeyEvent.VK_O, 0, dialog, KeyEvent.VK_O, InputEvent.ALT_MASK);
        bindKey(pane, KeyEvent.VK_C, 0, dialog, KeyEvent.VK_C, InputEvent.ALT_MASK);

        // Buttons are found by their label, so only buttons whose text matches exactly are
        // affected, and a label that is not present is ignored.
        setMnemonic(pane, "Yes", 'Y');
        setMnemonic(pane, "No", 'N');
        setMnemonic(pane, "OK", 'O');
        setMnemonic(pane, "Cancel", 'C');

        dialog.setVisible(true);
        dialog.dispose();
        // The standard option buttons leave an Integer value; closing the window leaves null or a
        // non-Integer value, which is reported as CLOSED_OPTION.
        Object selectedValue = pane.getValue();
        if (selectedValue instanceof Integer) {
            return ((Integer) selectedValue);
        }

        return JOptionPane.CLOSED_OPTION;
    }

    private static void bindKey(JComponent src, int srcKey, int srcModifier,
            final Component dst, final int dstKey, final int dstModifier) {
        // Fires while focus is inside src and dispatches a synthetic press and release of dstKey
        // with dstModifier to dst; for VK_TAB the key character is (char) 9, a tab.
        src.registerKeyboardAction(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                dst.dispatchEvent(new KeyEvent(dst, KeyEvent.KEY_PRESSED, 0x0L, dstModifier, dstKey, (char) dstKey));
                dst.dispatchEvent(new KeyEvent(dst, KeyEvent.KEY_RELEASED, 0x0L, dstModifier, dstKey, (char) dstKey));
            }
        }, KeyStroke.getKeyStroke(srcKey, srcModifier, false), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }

    public static void setMnemonic(Component comp, String label, char mnemonic) {
        JButton b = findButton(comp, label);
        if (b != null) {
            b.setMnemonic(mnemonic);
        }
    }

    private static JButton findButton(Component comp, String label) {
        // Depth-first search that returns the first button whose text equals label, or null when
        // none matches.
        if (comp instanceof JButton && ((JButton) comp).getText().equals(label)) {
            return (JButton) comp;
        } else if (comp instanceof Container) {
            Component[] children = ((Container) comp).getComponents();
            for (Component child : children) {
                JButton b = findButton(child, label);
                if (b != null) {
                    return b;
                }
            }
        }

        return null;
    }

    //-------------------------------------------------------------------------
    // Layout
    //-------------------------------------------------------------------------

    public static void linkLayout(Component c, final Container container) {
        // Each resize of c lays out container directly with doLayout, without invalidating or
        // validating it.
        c.addComponentListener(new ComponentAdapter() {

            public void componentResized(ComponentEvent e) {
                container.doLayout();
            }
        });
    }
}
