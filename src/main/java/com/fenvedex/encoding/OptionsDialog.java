/*
 * Tabbed dialog for application options and per-class view settings, with one shared OK/Cancel
 * pair. Which tabs appear depends on the constructor arguments and on whether a database session
 * is open. On OK, the general and SSL panels (when present) copy their controls into
 * DisplaySettings, the instance is saved and the dialog is disposed. Disposing also clears the
 * shared settings instance and schedules a window refresh.
 */
package com.fenvedex.encoding;

import com.fenvedex.client.ExplorerWindow;
import com.fenvedex.settings.DisplaySettings;
import com.fenvedex.meta.UserClassMeta;
import com.fenvedex.ui.AbstractDialog;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;

/**
 * @exclude
 */
public class OptionsDialog extends AbstractDialog {


    /**
     * These stay null unless the generic tab set is built; actionPerformed checks for null before
     * saving.
     */
    private GeneralPanel generalPanel;
    private SslSettingsPanel sslPanel;
    JButton cancelButton;
    JButton okButton;
    JTabbedPane tabs;

    public OptionsDialog(Frame parent, boolean modal) {
        this(parent, modal, null, null);
    }

    /**
     * With both views and classMeta, one field-order tab is built per view name, but only while a
     * session is open; otherwise there are no tabs. With exactly one of them, only a Views tab
     * appears, and only with a session. With neither, General, SSL and Fonts come first, plus
     * Views when a session exists.
     */
    public OptionsDialog(Frame parent, boolean modal, String[] views, UserClassMeta classMeta) {
        super(parent, modal);
        initComponents();

        if (views != null && classMeta != null) {
            // Class view
            if (ExplorerWindow.instance != null && ExplorerWindow.instance.getDatabaseSession() != null) {
                setTitle("Set " + classMeta.getClassName2() + " View ");
                for (int i = 0; i < views.length; i++) {
                    String viewName = views[i];
                    FieldOrderPanel fieldOrderPanel = new FieldOrderPanel();
                    fieldOrderPanel.selectField(viewName, classMeta);
                    tabs.addTab(viewName, fieldOrderPanel);
                }
                // Keeps the width from initComponents and lowers the height from 460 to 350.
                setSize(getWidth(), 350);
            }
        } else {
            // Generic application options
            if (views != null || classMeta != null) {
                setTitle("Set Views");
            } else {
                tabs.addTab("General", generalPanel = new GeneralPanel());
                tabs.addTab("SSL", sslPanel = new SslSettingsPanel());
                tabs.addTab("Fonts", new FontPanel());
            }
            if (ExplorerWindow.instance != null && ExplorerWindow.instance.getDatabaseSession() != null) {
                tabs.addTab("Views", new FieldOrderPanel());
            }
        }
		// setSelectedIndex(0) would throw on an empty pane, hence the count check.
		if (tabs.getTabCount() > 0) {
			tabs.setSelectedIndex(0);
		}

		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
	}


	public void dispose() {
		super.dispose();
        DisplaySettings.clearInstance();
        ExplorerWindow.scheduleRefresh();
	}
	
	/**
	 * Only OK is handled here; Cancel and any other source go to AbstractDialog's handler.
	 */
	public void actionPerformed(ActionEvent event) {
		if (event.getSource() == okButton) {
			if (generalPanel != null) {
				generalPanel.saveSettings();
			}
            if (sslPanel != null) {
            	sslPanel.saveSettings();
            }
            // Runs after both panels have written their values, so the saved instance includes
            // them.
            DisplaySettings.saveInstance();
			dispose();
		} else {
            super.actionPerformed(event);
		}
	}



    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {
        tabs = new JTabbedPane();
        JPanel buttonsPanel = new JPanel();
        okButton = new JButton();
        cancelButton = new JButton();

        getContentPane().setLayout(new GridBagLayout());

        setTitle("Options");
        setBackground((Color)UIManager.getDefaults().get("Panel.background"));
        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.fill = GridBagConstraints.BOTH;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.weighty = 1.0;
        // The right inset is 0 because buttonsPanel adds its own left gap of 16.
        gridBagConstraints1.insets = new Insets(12, 12, 12, 0);
        getContentPane().add(tabs, gridBagConstraints1);

        buttonsPanel.setLayout(new GridLayout(0, 1, 0, 8));

        okButton.setText("OK");
        okButton.setFocusPainted(false);
        buttonsPanel.add(okButton);

        cancelButton.setText("Cancel");
        cancelButton.setFocusPainted(false);
        buttonsPanel.add(cancelButton);

        GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
        gridBagConstraints2.anchor = GridBagConstraints.NORTH;
        gridBagConstraints2.insets = new Insets(12, 16, 0, 12);
        getContentPane().add(buttonsPanel, gridBagConstraints2);

        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // Centres a 560 by 460 window: on a 1920 by 1080 screen it starts at x 680, y 310.
        setBounds((screen.width-560)/2, (screen.height-460)/2, 560, 460);
    }// </editor-fold>//GEN-END:initComponents


}
