/*
 * Stacks a container's visible children from top to bottom with a fixed gap between them, each at
 * the full inner width and its preferred height. The size calculations add the heights plus the
 * gaps and take the widest child plus the side insets. Children are read straight from the
 * container, so adding and removing components needs no bookkeeping.
 */
package com.fenvedex.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

public class VerticalLayout implements LayoutManager
{
	/**
	 * A shared instance with no gap and no stretching.
	 */
	static VerticalLayout defaultInstance = new VerticalLayout();

	private int gap;
	private boolean fillLast;

	public VerticalLayout(boolean fillLast)
	{
		this.fillLast = fillLast;
	}

	public VerticalLayout()
	{
		this(false);
	}

	public VerticalLayout(int gap)
	{
		// This form leaves fillLast false, and the other constructors leave gap at 0.
		this.gap = gap;
	}

	public void layoutContainer(Container parentComponent)
	{
		synchronized (parentComponent.getTreeLock())
		{
			Insets insets = parentComponent.getInsets();
			int xPos = insets.left;
			int width = parentComponent.getBounds().width - (insets.left + insets.right);
			int yPos = insets.top;
			// The inner bottom edge: with height 100, top inset 4 and bottom inset 6 it is 94.
			int bottom = parentComponent.getBounds().height - (insets.top + insets.bottom) + yPos;
			int componentCount = parentComponent.getComponentCount();

			for (int i = 0; i < componentCount; i++)
			{
				Component childComponent = parentComponent.getComponent(i);

				if (childComponent.isVisible())
				{
					int height = childComponent.getPreferredSize().height;

					// Clamps a child to the space left, and with fillLast stretches the last child
					// to the bottom. With 100 pixels, gap 5 and preferred heights 30, 30 and 20,
					// the third child starts at 70 and grows to 30. The check is by position, so a
					// hidden last child means nothing is stretched.
					if (height > bottom - yPos || fillLast && i == componentCount - 1)
					{
						height = bottom - yPos;
					}

					childComponent.setBounds(xPos, yPos, width, height);
					yPos += height + gap;
				}
			}
		}
	}

	public Dimension minimumLayoutSize(Container parentComponent)
	{
		return computeLayoutSize(parentComponent, SIZE_MIN);
	}

	public Dimension preferredLayoutSize(Container parentComponent)
	{
		return computeLayoutSize(parentComponent, SIZE_PREF);
	}

	private Dimension computeLayoutSize(Container parentComponent, int sizeType)
	{
		synchronized (parentComponent.getTreeLock())
		{
			Insets insets = parentComponent.getInsets();

			int width = 0;
			int height = insets.top + insets.bottom;
			int componentCount = parentComponent.getComponentCount();
			int visibleCount = 0;

			for (int i = 0; i < componentCount; i++)
			{
				Component childComponent = parentComponent.getComponent(i);

				if (childComponent.isVisible())
				{
					// Only the minimum and preferred sizes are asked for; maximum sizes play no
					// part.
					Dimension d = (sizeType == SIZE_MIN) ? childComponent.getMinimumSize() : childComponent.getPreferredSize();

					width = Math.max(width, d.width);
					height += d.height;
					visibleCount++;
				}
			}

			if (visibleCount > 1)
			{
				// Gaps fall only between visible children: heights 20 and 30 with gap 5 and no
				// insets give 55.
				height += (gap * (visibleCount - 1));
			}

			width += insets.left + insets.right;

			return new Dimension(width, height);
		}
	}

	private static final int SIZE_MIN = 1;
	private static final int SIZE_PREF = 2;

	public void addLayoutComponent(String name, Component comp)
	{
	}

	public void removeLayoutComponent(Component comp)
	{
	}
}
