/*
 * Builds an interactive JDO query form in which a class combo, a filter field and four clause
 * tables feed buildQuery, which assembles a QueryImpl that execute2 runs and hands to the host
 * window for display. buildCode renders the same inputs as Java source text. When the filter field
 * is edited, moves its caret or gains focus, updateSuggestions compiles the text before the caret
 * and refills the shared suggestions list, which SuggestionListModel exposes to the suggestion
 * list. focusSection names the focused bound field and is cleared on focus loss, which stops
 * suggestion updates. Navigation keys pressed in a bound field are forwarded to the list, and
 * Enter or Ctrl+Space inserts the selected entry.
 */
package com.fenvedex.queryform.assist;

import com.fenvedex.cache.ObjectSession;
import com.fenvedex.client.ExplorerWindow;
import com.fenvedex.client.Session;
import com.fenvedex.settings.DisplaySettings;
import com.fenvedex.settings.ViewStyle;
import com.fenvedex.gui.dialogs.events.DocumentChangeListener;
import com.fenvedex.ui.action.ActionSource;
import com.fenvedex.ui.action.ObjectAction;
import com.fenvedex.query.op.ItemRenderer;
import com.fenvedex.query.op.MemberEntry;
import com.fenvedex.ui.query.model.ClausePanel;
import com.fenvedex.ui.query.model.OrderingTable;
import com.fenvedex.ui.query.model.PairTable;
import com.fenvedex.ui.query.model.PathTable;
import com.fenvedex.ui.query.model.ValueTable;
import com.fenvedex.jdo.ExtentImpl;
import com.fenvedex.jdo.PMImpl;
import com.fenvedex.jdo.QueryImpl;
import com.fenvedex.jdo.QueryParsingException;
import com.fenvedex.jdo.QueryUnresolvedException;
import com.fenvedex.meta.ObjectType;
import com.fenvedex.meta.UserClassMeta;
import com.fenvedex.meta.accessor.PrimitiveType;
import com.fenvedex.query.QueryCompiler;
import com.fenvedex.ui.CommonUtil;
import com.fenvedex.ui.LabeledField;
import com.fenvedex.ui.SwingUtil;
import com.fenvedex.ui.TwoToneBorder;
import com.fenvedex.ui.VerticalLayout;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import javax.jdo.Query;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

/**
 * Query Form Panel.
 */
public class QueryFormPanel extends JPanel implements ActionSource
{

	/**
	 * Appended to the filter when it will not resolve, so that the compiler reports the last
	 * identifier as unresolved with this ending; tryResolve strips it again to get the prefix
	 * being typed.
	 */
	private static final String assistantSuffix = "$query$assistant";

	/**
	 * Shared background for every block, also passed to the LabeledField rows.
	 */
	private static final Color backgroundColor = new Color(224, 224, 224);

	/**
	 * Supplies the database session, focus handling and result views.
	 */
	ExplorerWindow host;

	private JLabel titleLabel = new JLabel("Query Form");

	// Top Blocks:

	private JComboBox classBox = new JComboBox();

	private LabeledField classRow = new LabeledField(classBox, "Class:", 50, backgroundColor);

	private JTextField filterField = new JTextField();

	private LabeledField filterRow = new LabeledField(filterField, "Filter:", 50, backgroundColor);

	private JTabbedPane tabs = new JTabbedPane();

	// Clause Panels:

	private ValueTable parametersPanel = new ValueTable(this);

	private PairTable variablesPanel = new PairTable(this);

	private OrderingTable orderingPanel = new OrderingTable(this);

	private PathTable importsPanel = new PathTable(this);

	/**
	 * Holds the four clause tables in one array so that refreshClasses, refreshStyle and reset can
	 * loop over them.
	 */
	private ClausePanel clausePanels[] = { parametersPanel, variablesPanel, orderingPanel, importsPanel };

	// Bottom Blocks:

	private JLabel resultLabel = new JLabel("");

	private JCheckBox ignoreCacheBox = new JCheckBox("Ignore cache");

	private JButton executeButton = new JButton("Execute");

	private JButton resetButton = new JButton("Reset");

	// Code Blocks:

	private JTabbedPane bottomTabs = new JTabbedPane();

	/**
	 * Completion list shown under the Auto Completion tab; key presses are forwarded to it from
	 * the bound text fields.
	 */
	SuggestionList suggestionList = new SuggestionList(this);

	static class SuggestionList extends JList
	{

		private final QueryFormPanel queryForm;

		SuggestionList(final QueryFormPanel queryForm)
		{
			this.queryForm = queryForm;
		}

		/*
		 * Made public so that key events can be forwarded from the text fields.
		 */
		public void processEvent(AWTEvent e)
		{
			super.processEvent(e);
		}

	}

	private JTextArea codeArea = new JTextArea(); // See buildCode method

	// Objects:

	ArrayList suggestions = new ArrayList();

	/**
	 * Section of the bound field that has focus ("filter" for the main field), or null when none;
	 * updateSuggestions and the mouse adapter do nothing while it is null.
	 */
	String focusSection;

	/**
	 * Returned by getAction; the host can call changeOrder(pos) on it to rerun the query.
	 */
	private ObjectAction executeListener = new ExecuteAction();

	public QueryFormPanel(final ExplorerWindow host)
	{
		setLayout(new BorderLayout());
		final Color border = new Color(102, 102, 102);
		this.setBorder(new TwoToneBorder(border, border, Color.white, Color.white));
		titleLabel.setBorder(SwingUtil.getInsetBorder());
		add(titleLabel, BorderLayout.NORTH);
		this.host = host;

		JPanel mainPanel = new JPanel();
		mainPanel.setBorder(BorderFactory.createEmptyBorder(12, 8, 12, 8));
		mainPanel.setLayout(new BorderLayout());
		mainPanel.setBackground(backgroundColor);
		add(mainPanel, BorderLayout.CENTER);

		// Blocks:

		JPanel blocksPanel = new JPanel();
		blocksPanel.setLayout(new VerticalLayout(8));
		blocksPanel.setBackground(backgroundColor);
		mainPanel.add(blocksPanel, BorderLayout.NORTH);

		// Query Top Block:

		blocksPanel.add(classRow);
		blocksPanel.add(filterRow);
		classBox.setMinimumSize(new Dimension(0, 0));
		filterField.setPreferredSize(classBox.getPreferredSize());
		// Registers the field under section "filter", the same name that execute2 compares against
		// a parse error's section.
		bindFilterField(filterField, "filter");
		tabs.add("Parameters", parametersPanel);
		tabs.add("Variables", variablesPanel);
		tabs.add("Ordering", orderingPanel);
		tabs.add("Imports", importsPanel);
		blocksPanel.add(tabs);

		// Reset / Execute Middle Blocks:

		JPanel topPanel = new JPanel();
		topPanel.setBackground(backgroundColor);
		topPanel.setLayout(new BorderLayout(8, 8));
		topPanel.add(resetButton, BorderLayout.WEST);
		topPanel.add(executeButton, BorderLayout.EAST);
		blocksPanel.add(topPanel);

		// Query Bottom Block:

		resultLabel.setBorder(BorderFactory.createEmptyBorder(12, 0, 20, 0));
		resultLabel.setMinimumSize(new Dimension(0, 0));
		resultLabel.setPreferredSize(new Dimension(0, 20));
		resultLabel.setBackground(backgroundColor);
		resultLabel.setOpaque(true);
		blocksPanel.add(resultLabel, BorderLayout.SOUTH);

		JPanel leftPanel = new JPanel();
		leftPanel.setBackground(backgroundColor);
		leftPanel.setLayout(new BorderLayout());
		mainPanel.add(leftPanel);

		mainPanel.add(bottomTabs);

		// Suggestions:

		suggestionList.setCellRenderer(new ItemRenderer());
		// Keeps a click on the list from taking focus away from the text field, so the mouse
		// adapter can still read that field as the window's focus owner.
		suggestionList.setRequestFocusEnabled(false);
		bottomTabs.add("Auto Completion", new JScrollPane(suggestionList));

		// Code:

		bottomTabs.add("Code Generation", new JScrollPane(codeArea));

		// Listeners:

		resetButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				reset();
			}
		});

		executeButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Position 0 is passed through to openView for the result view.
				execute2(0);
			}
		});

		classBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// A new class invalidates the existing clauses, so the form is cleared before
				// suggestions are recomputed for that class.
				reset();
				updateSuggestions();
			}
		});

		suggestionList.addMouseListener(new SuggestionMouseAdapter(this));

		host.addFocusListeners(this, true);
		filterField.requestFocus();

	}

	/**
	 * Refreshes the generated code, then builds and runs the query with the Parameters table's
	 * values and reports the size and elapsed time. On any failure the message is shown in red.
	 * For a QueryParsingException the faulty section is brought forward: either the filter field
	 * gets focus with the caret at the error position, or the tab whose title matches the section
	 * ignoring case is selected, e.g. section "variables" selects the "Variables" tab.
	 */
	private void execute2(final int pos)
	{
		try
		{
			codeArea.setText(buildCode());
			long time = System.currentTimeMillis();
			Query query = buildQuery(false);
			query.setIgnoreCache(ignoreCacheBox.isSelected());
			Collection result = (Collection) query.executeWithArray(parametersPanel.getValues());
			// The elapsed time covers building and executing the query, but not opening the view.
			time = System.currentTimeMillis() - time;
			int size = result.size();
			resultLabel.setForeground(Color.black);
			resultLabel.setText("Result Size: " + size + "    Time: " + time + " ms");
			// Focus is recorded before the view opens and restored afterwards, so that it returns
			// to this form.
			host.setFocusOwner(this);
			host.openView(result, "Query Results", pos, query);
			host.restoreFocus();
		}
		catch (Throwable t)
		{
			String message = t.getMessage();
			if (t instanceof QueryParsingException)
			{
				QueryParsingException e = (QueryParsingException) t;
				message = e.getShortMessage();
				String section = e.getSection();
				if ("filter".equals(section))
				{
					filterField.requestFocus();
					// A negative position means the error has no known offset, so the caret is
					// left where it is.
					if (e.getPosition() >= 0)
					{
						filterField.setCaretPosition(e.getPosition());
					}
				}
				else
				{
					int i = tabs.getTabCount();
					// Scans the tabs from last to first and stops at the first title that matches.
					while (i-- > 0)
					{
						if (tabs.getTitleAt(i).equalsIgnoreCase(section))
						{
							tabs.setSelectedIndex(i);
							break;
						}
					}
				}
			}
			resultLabel.setForeground(Color.red);
			if (message == null || message.length() == 0)
			{
				// Falls back to the exception class name so that the label never ends up blank.
				message = t.getClass().getName();
			}
			resultLabel.setText(message);
		}
	}

	/**
	 * Assembles a QueryImpl from the form, applying each clause only when its normalized text is
	 * non-null. With emptyWhenBlank true, the filter comes from the focused text field cut at the
	 * caret, so that completion sees only the text before the cursor. For example, "x.name == y"
	 * with the caret at 6 gives "x.name".
	 */
	private QueryImpl buildQuery(final boolean emptyWhenBlank)
	{
		PMImpl db = (PMImpl) host.getDatabaseSession().getPersistenceManager();
		QueryImpl query = (QueryImpl) db.newQuery();
		String classText = normalize(classBox.getSelectedItem().toString());
		if (classText != null)
		{
			ObjectSession pm = host.getDatabaseSession().getObjectManager();
			query.setCandidates(new ExtentImpl(db, pm, null, classText, true));
		}
		String importsText = normalize(importsPanel.getClauseText());
		if (importsText != null)
		{
			query.declareImports(importsText);
		}
		String variablesText = normalize(variablesPanel.getClauseText());
		if (variablesText != null)
		{
			query.declareVariables(variablesText);
		}
		String parametersText = normalize(parametersPanel.getClauseText());
		if (parametersText != null)
		{
			query.declareParameters(parametersText);
		}
		String text;
		if (emptyWhenBlank)
		{
			// Use the focused field's text up to the caret:
			JTextField field = (JTextField) ExplorerWindow.getFrame().getFocusOwner();
			text = field.getText();
			int p = field.getCaretPosition();
			// Math.min keeps the substring in range if the caret lies beyond the text.
			text = text.substring(0, Math.min(text.length(), p));
		}
		else
		{
			text = filterField.getText();
		}
		String filterText = normalize(text);
		if (filterText != null)
		{
			query.setFilter(filterText);
		}
		String orderingText = normalize(orderingPanel.getClauseText());
		if (orderingText != null)
		{
			query.setOrdering(orderingText);
		}
		return query;
	}

	/*
	 * Build source code that is equivalent to query.
	 */
	private String buildCode()
	{
		String newLine = System.getProperty("line.separator");
		StringBuffer buffer = new StringBuffer();
		String classText = normalize(classBox.getSelectedItem().toString());
		String importsText = normalize(importsPanel.getClauseText());
		String parametersText = normalize(parametersPanel.getClauseText());
		String variablesText = normalize(variablesPanel.getClauseText());
		String filterText = normalize(filterField.getText());
		String orderingText = normalize(orderingPanel.getClauseText());
		String names[] = parametersPanel.getNames();
		String types[] = parametersPanel.getTypes();
		buffer.append("Query query = pm.newQuery(");
		buffer.append(CommonUtil.getSimpleName(classText));
		buffer.append(".class);").append(newLine);
		appendQueryCall(buffer, "declareImports", importsText, newLine);
		appendQueryCall(buffer, "declareParameters", parametersText, newLine);
		appendQueryCall(buffer, "declareVariables", variablesText, newLine);
		appendQueryCall(buffer, "setFilter", filterText, newLine);
		appendQueryCall(buffer, "setOrdering", orderingText, newLine);
		buffer.append("Collection results = (Collection)query.");
		buffer.append(names.length <= 3 ? "execute(" : "executeWithArray(new Object[] {");
		if (names.length > 0)
		{
			for (int i = 0; i < names.length; i++)
			{
				if (i != 0)
				{
					buffer.append(", ");
				}
				PrimitiveType type = PrimitiveType.forName(types[i], false);
				if (type != null)
				{
					buffer.append("new ");
					buffer.append(CommonUtil.getSimpleName(type.getWrapperClassName()));
					buffer.append('(');
				}
				buffer.append('_').append(names[i]);
				if (type != null)
				{
					buffer.append(')');
				}
			}
			if (names.length > 3)
				buffer.append("}");
		}
		buffer.append(");").append(newLine);
		buffer.append("// TODO: Use query results here").append(newLine);
		buffer.append("query.closeAll();").append(newLine);
		return buffer.toString();
	}

	/**
	 * Emits query.name("text"); only when the text is not null. Double and single quotes are
	 * backslash-escaped so that the text sits inside a Java string literal, e.g. a == "x" becomes
	 * a == \"x\".
	 */
	private void appendQueryCall(final StringBuffer buffer, final String name, String text, final String newLine)
	{
		if (text != null)
		{
			text = text.replaceAll("\"", "\\\\\"");
			text = text.replaceAll("'", "\\\\'");
			buffer.append("query.").append(name).append("(\"");
			buffer.append(text);
			buffer.append("\");").append(newLine);
		}
	}

	/**
	 * Trims the text and returns null for null or blank input, otherwise the text encoded by
	 * DisplaySettings; every caller treats null as "leave this clause out".
	 */
	private static String normalize(String text)
	{
		if (text != null)
		{
			text = text.trim();
			if (text.length() > 0)
			{
				return DisplaySettings.getInstance().encode(text);
			}
		}
		return null;
	}

	/**
	 * Reloads the combo with only the detachable classes and disables the filter, clause tables,
	 * Execute button and cache box when none remain.
	 */
	public void refreshClasses()
	{
		ObjectType types[] = host.getDatabaseSession().getStore().getAllHandles(false);
		classBox.removeAllItems();
		for (int i = 0; i < types.length; i++)
		{
			if (((UserClassMeta) types[i]).isDetachable())
			{
				classBox.addItem(types[i]);
			}
		}
		final boolean enabled = classBox.getModel().getSize() != 0;
		filterField.setEnabled(enabled);
		for (int i = clausePanels.length; i-- > 0;)
		{
			clausePanels[i].setEnabled(enabled);
		}
		executeButton.setEnabled(enabled);
		ignoreCacheBox.setEnabled(enabled);
	}

	/**
	 * Applies the left-window style and font to the form. A new renderer is installed so that it
	 * picks up the new font, the result label is made bold, and the code area uses a monospaced
	 * font of the same size.
	 */
	public void refreshStyle()
	{
		ViewStyle leftWindowStyle = DisplaySettings.getInstance().getLeftTabbedWindowsStyle();
		leftWindowStyle.applyRecursively(filterField);
		leftWindowStyle.applyRecursively(suggestionList);
		for (int i = clausePanels.length; i-- > 0;)
		{
			clausePanels[i].updateStyle();
		}
		Font font = DisplaySettings.getInstance().getLeftTabbedWindowsStyle().getFont();
		SwingUtil.setFontRecursive(this, font);
		// A fresh ItemRenderer is created here so that it uses the font just applied.
		suggestionList.setCellRenderer(new ItemRenderer());
		resultLabel.setFont(resultLabel.getFont().deriveFont(Font.BOLD));
		codeArea.setFont(new Font("Monospaced", Font.PLAIN, font.getSize()));
	}

	/**
	 * Wires a text field into completion under the given section name. Edits, caret moves and
	 * gaining focus refresh the suggestions, while losing focus clears focusSection and empties
	 * the list.
	 */
	public void bindFilterField(final JTextField textField, final String section)
	{
		textField.getDocument().addDocumentListener(new DocumentChangeListener()
		{
			public void onChange()
			{
				updateSuggestions();
			}
		});
		textField.addCaretListener(new CaretListener()
		{
			public void caretUpdate(CaretEvent e)
			{
				updateSuggestions();
			}
		});
		textField.addFocusListener(new FocusListener()
		{
			public void focusLost(FocusEvent e)
			{
				focusSection = null;
				// An empty model hides the entries without touching the shared suggestions list.
				suggestionList.setModel(new DefaultListModel());
			}

			public void focusGained(FocusEvent e)
			{
				focusSection = section;
				updateSuggestions();
			}
		});
		// Each navigation key gets its own listener that captures the key code.
		for (int i = navigationKeys.length; i-- > 0;)
		{
			final int key = navigationKeys[i];
			textField.registerKeyboardAction(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// A synthetic key press moves the list selection while focus stays in the text
					// field.
					suggestionList.processEvent(new KeyEvent(suggestionList, KeyEvent.KEY_PRESSED, 0, 0, key, (char) key));
				}
			}, KeyStroke.getKeyStroke(key, 0, false), JComponent.WHEN_FOCUSED);
		}
		// Enter and Ctrl+Space both apply the selected entry, and do nothing when no entry is
		// selected.
		ActionListener completeListener = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				MemberEntry entry = (MemberEntry) suggestionList.getSelectedValue();
				if (entry != null)
				{
					applySuggestion(textField, entry);
				}
			}
		};
		textField.registerKeyboardAction(completeListener, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false), JComponent.WHEN_FOCUSED);
		textField.registerKeyboardAction(completeListener, KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, KeyEvent.CTRL_MASK, false), JComponent.WHEN_FOCUSED);
	}

	private static final int navigationKeys[] = { KeyEvent.VK_DOWN, KeyEvent.VK_UP, KeyEvent.VK_PAGE_DOWN, KeyEvent.VK_PAGE_UP };

	/**
	 * Recomputes completion entries for the text before the caret. Blank text offers every member
	 * of the selected class plus parameter and variable names. Other text is resolved, and on
	 * failure it is retried with assistantSuffix appended so that an incomplete last word acts as
	 * a prefix. Entries are sorted, the previous selection is reselected if an equal entry exists,
	 * and otherwise the first entry is selected.
	 */
	public void updateSuggestions()
	{
		// Skips all compiling while the panel is hidden.
		if (!isVisible())
		{
			return;
		}
		if (focusSection != null && host.hasDatabase())
		{
			MemberEntry selectedEntry = (MemberEntry) suggestionList.getSelectedValue();
			QueryImpl query = buildQuery(true);
			String filter = query.getFilter();
			if (filter == null)
			{
				filter = "";
			}
			// resolveFilter rewrites the query's filter, so the caret-bounded text is kept here
			// for the second attempt.
			String unchangedFilter = filter;
			suggestions.clear();
			if ("ordering".equals(focusSection))
			{
				// The ordering section also gets an entry built with the no-argument constructor,
				// alongside the resolved ones.
				suggestions.add(new MemberEntry());
			}
			if (filter.trim().length() == 0)
			{
				addDefaultSuggestions(getSelectedClass());
			}
			else
			{
				query.setFilter(filter);
				if (!resolveFilter(query))
				{
					// For example, a filter ending in "nam" becomes "nam" followed by the suffix;
					// if the compiler reports that identifier unresolved, tryResolve collects the
					// entries that start with "nam".
					filter = unchangedFilter + assistantSuffix;
					query.setFilter(filter);
					resolveFilter(query);
				}
			}
			Collections.sort(suggestions);
			// A new model is set after each refill because SuggestionListModel fires no change
			// events.
			suggestionList.setModel(new SuggestionListModel(this));
			if (suggestionList.getModel().getSize() > 0)
			{
				if (selectedEntry != null)
				{
					suggestionList.setSelectedValue(selectedEntry, true);
				}
				// Make sure a suggestion is always selected:
				if (suggestionList.getSelectedIndex() < 0)
				{
					suggestionList.setSelectedIndex(0);
				}
			}
		}
	}

	/**
	 * Compiles the filter, and after each failure drops the first word and the separators after
	 * it, then retries. This way only the expression nearest the caret has to parse. For example,
	 * "a > 1 && b.c" becomes "1 && b.c" and then "b.c". The method returns false once a failing
	 * text has nothing left after its first word.
	 */
	private boolean resolveFilter(QueryImpl query)
	{
		while (!tryResolve(query))
		{
			// Parse error. Try resolve again after removing first word:
			String filter = query.getFilter();
			int i = 0;
			int len = filter.length();
			while (i < len && !isSeparator(filter.charAt(i)))
				i++;
			while (i < len && isSeparator(filter.charAt(i)))
				i++;
			if (i == len) // Cannot resolve.
				return false;
			query.setFilter(filter.substring(i));
		}
		return true;
	}

	// Returns true if resolved.
	private boolean tryResolve(QueryImpl query)
	{
		try
		{
			Session db = host.getDatabaseSession();
			QueryCompiler compiler = new QueryCompiler();
			compiler.compile(db.getConfig(), db.getObjectManager(), query, true);
			ObjectType member = compiler.getRootNode().getValue();
			if (member != null)
			{
				member.collectMethods(null, suggestions, focusSection);
			}
			return true;
		}
		catch (QueryUnresolvedException ex)
		{
			String id = ex.getIdentifier();
			if (id != null && id.endsWith(assistantSuffix))
			{
				String prefix = id.substring(0, id.length() - assistantSuffix.length());
				parametersPanel.addSuggestions(prefix, suggestions);
				variablesPanel.addSuggestions(prefix, suggestions);
				ObjectType member = ex.getTypeInfo();
				if (member != null)
				{
					member.collectMethods(prefix, suggestions, focusSection);
				}
				else
				{
					getSelectedClass().collectMethods(prefix, suggestions, focusSection);
				}
				return true;
			}
		}
		catch (Throwable t)
		{
		}
		return false;
	}

	/**
	 * Used for blank text; a null class adds no members, but parameter and variable names are
	 * still offered.
	 */
	private void addDefaultSuggestions(final ObjectType objectType)
	{
		if (objectType != null)
		{
			objectType.collectMethods("", suggestions, focusSection);
		}
		parametersPanel.addSuggestions("", suggestions);
		variablesPanel.addSuggestions("", suggestions);
	}

	/**
	 * Check if a character should be considered as a separator.
	 * 
	 * @param c a character.
	 * @return whether the character is considered a separator.
	 */
	private boolean isSeparator(char c)
	{
		switch (c)
		{
			case '|':
			case '&':
			case '(':
			case '+':
			case '-':
			case '*':
			case '/':
			case '%':
			case '<':
			case '>':
			case '=':
			case ' ':
			case ',':
				return true;
			default:
				return false;
		}
	}

	/**
	 * An entry with an empty name sends focus to the filter field instead of inserting text; any
	 * other entry inserts itself at the field's caret.
	 */
	final void applySuggestion(JTextField field, MemberEntry suggestion)
	{
		if (suggestion.getName().length() == 0)
		{
			filterField.requestFocus();
		}
		else
		{
			suggestion.completeAtCaret(field);
		}
	}

	/**
	 * Returns the nine built-in type names followed by the simple names of every stored type, not
	 * only the detachable ones that refreshClasses lists.
	 */
	public String[] getTypeNames()
	{
		final ArrayList types = new ArrayList();
		for (int i = 0; i < typeNames.length; i++)
		{
			types.add(typeNames[i]);
		}
		ObjectType[] objectTypes = host.getDatabaseSession().getStore().getAllHandles(false);
		for (int i = 0; i < objectTypes.length; i++)
		{
			types.add(CommonUtil.getSimpleName(objectTypes[i].toString()));
		}
		return (String[]) types.toArray(new String[types.size()]);
	}

	private static String typeNames[] = new String[] { "boolean", "byte", "char", "short", "int", "long", "float", "double", "String" };

	/**
	 * Returns null when the combo is empty.
	 */
	public UserClassMeta getSelectedClass()
	{
		return (UserClassMeta) classBox.getSelectedItem();
	}

	/**
	 * Clears the clause tables, filter, result and code, then returns both tab panes to their
	 * first tab; clearing the filter also triggers a suggestion update.
	 */
	private void reset()
	{
		for (int i = clausePanels.length; i-- > 0;)
		{
			clausePanels[i].clear();
		}
		filterField.setText("");
		resultLabel.setText("");
		filterField.requestFocus();
		codeArea.setText("");
		tabs.setSelectedIndex(0);
		bottomTabs.setSelectedIndex(0);
	}

	public ObjectAction getAction()
	{
		return executeListener;
	}

	public void refreshState()
	{
		parametersPanel.refresh();
		variablesPanel.refresh();
		orderingPanel.refresh();
		orderingPanel.refresh();
		importsPanel.refresh();
	}

	public void disposeAction()
	{
	}

	/**
	 * Lets the host rerun the query, opening the results at the given position.
	 */
	private class ExecuteAction extends ObjectAction
	{

		public boolean canRemoveAll()
		{
			return true;
		}

		public void changeOrder(final int pos)
		{
			execute2(pos);
		}

	}

}
