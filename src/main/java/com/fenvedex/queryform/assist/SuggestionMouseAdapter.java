/*
 * Applies the selected suggestion on a double click, inserting it into the text field that holds
 * focus, but only while a bound field has focus.
 */
package com.fenvedex.queryform.assist;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTextField;

import com.fenvedex.client.ExplorerWindow;
import com.fenvedex.query.op.MemberEntry;

class SuggestionMouseAdapter extends MouseAdapter
{

	private final QueryFormPanel queryForm;

	SuggestionMouseAdapter(QueryFormPanel queryForm)
	{
		this.queryForm = queryForm;
	}

	public void mouseClicked(MouseEvent e)
	{
		// A single click only moves the list selection.
		if (e.getClickCount() < 2)
		{
			return;
		}
		if (queryForm.focusSection != null)
		{
			JTextField field = (JTextField) ExplorerWindow.getFrame().getFocusOwner();
			MemberEntry entry = (MemberEntry) queryForm.suggestionList.getSelectedValue();
			if (entry != null)
			{
				queryForm.applySuggestion(field, entry);
			}
		}
	}

}
