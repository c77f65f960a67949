/*
 * Builds a panel with a header row above a bevel-bordered body that holds one content component.
 * The header has a title on the left and right-aligned action components. The three-argument
 * constructor shows the internal title label. The other constructor shows a caller's title
 * component, and setTitle and getTitle still act on the internal label, which is then not shown.
 */
package com.fenvedex.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

public class LabeledPanel extends JPanel
{
	/**
	 * Gives 2 pixels above and below the title and 48 pixels to its right, before the actions.
	 */
	private static final Border contentBorder = BorderFactory.createEmptyBorder(2, 0, 2, 48);

	private JLabel titleLabel = new JLabel("", SwingConstants.LEFT);
	private Component contentComponent;
	private JPanel actionPanel = new JPanel();
	private JPanel bodyPanel = new JPanel();

	public LabeledPanel(JComponent contentComponent, String label, Icon icon)
	{
		// Passing null here selects the internal label, which the next lines fill in.
		this(contentComponent, (JComponent) null);

		titleLabel.setText(label);
		titleLabel.setIcon(icon);
	}

	public LabeledPanel(JComponent contentComponent, JComponent titleComponent)
	{
		setLayout(new BorderLayout());

		JPanel headerPanel = new JPanel();
		headerPanel.setLayout(new BorderLayout());
		headerPanel.add((titleComponent != null) ? titleComponent : titleLabel, BorderLayout.WEST);
		headerPanel.add(actionPanel, BorderLayout.CENTER);
		((titleComponent != null) ? titleComponent : titleLabel).setBorder(contentBorder);

		add(headerPanel, BorderLayout.NORTH);

		actionPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 0, 0));

		bodyPanel.setLayout(new BorderLayout());

		if (contentComponent != null)
		{
			setContent(contentComponent);
		}

		bodyPanel.setBorder(SwingUtil.getBevelBorder());

		add(bodyPanel, BorderLayout.CENTER);
	}

	public void setTitle(String title)
	{
		titleLabel.setText(title);
	}

	public String getTitle()
	{
		return titleLabel.getText();
	}

	public void setContent(JComponent contentComponent)
	{
		this.contentComponent = contentComponent;

		bodyPanel.removeAll();

		if (this.contentComponent != null)
		{
			bodyPanel.add(contentComponent, BorderLayout.CENTER);
			// The body panel already draws the bevel, so the content's own border is cleared.
			contentComponent.setBorder(null);
		}

		// Lays the body out again after the swap; null content leaves the body empty.
		validate();
	}

	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);

		if (titleLabel != null)
		{
			titleLabel.setEnabled(enabled);
		}

		if (contentComponent != null)
		{
			// Disabling hides the content rather than greying it, while the title is only greyed.
			contentComponent.setVisible(enabled);
		}
	}

	public void addAction(JComponent action)
	{
		// Actions sit right-aligned in the order they are added, with no gaps, so addSpacer is the
		// way to put fixed-width blank space between them.
		actionPanel.add(action);
	}

	public void addSpacer(int width)
	{
		JPanel spacer = new JPanel();
		spacer.setPreferredSize(new Dimension(width, 0));
		actionPanel.add(spacer);
	}
}
