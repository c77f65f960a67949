/*
 * Exposes the form's shared suggestions list to the suggestion list, reading its size and elements
 * live without firing change events.
 */
package com.fenvedex.queryform.assist;

import javax.swing.AbstractListModel;

class SuggestionListModel extends AbstractListModel
{

	private final QueryFormPanel queryForm;

	SuggestionListModel(QueryFormPanel queryForm)
	{
		this.queryForm = queryForm;
	}

	public int getSize()
	{
		return queryForm.suggestions.size();
	}

	public Object getElementAt(int index)
	{
		return queryForm.suggestions.get(index);
	}

}
