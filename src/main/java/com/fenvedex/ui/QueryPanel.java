/*
 * Lets the user type a query, fill in its parameters and run it through the current connection's
 * entity manager, then reports the outcome and opens the results in a tree or table window. Every
 * key release in the query text re-parses it to rebuild the parameter table. The table model keeps
 * the typed values under each parameter's key. executeQuery reads that model and the First and Max
 * fields, and runs the query either as a select or as a bulk update or delete. It writes a timed
 * summary to the status label and any explanation or error to the log tab. Commands from the event
 * router and the Execute button both end in executeQuery.
 */
package com.fenvedex.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.FlushModeType;
import javax.persistence.Parameter;
import javax.persistence.Query;
import javax.persistence.Tuple;
import javax.persistence.TupleElement;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.AbstractTableModel;

public final class QueryPanel extends BasePanel
    implements ActionListener, FocusListener, KeyListener {


    /**
     * Holds the parsed parameters and the values typed for them. The same instance survives every
     * reparse, so values are matched again by key when the query text changes.
     */
    private final ParameterTableModel model = new ParameterTableModel();

    private JButton executeButton;
    private JButton resetButton;
    private JCheckBox disableCacheBox;
    private JFormattedTextField firstField;
    private JFormattedTextField maxField;
    private JLabel paramsLabel;
    private JLabel queryTextLabel;
    private JLabel firstLabel;
    private JLabel maxLabel;
    private JLabel statusLabel;
    private JLabel titleLabel;
    private JPanel mainPanel;
    private JPanel optionsPanel;
    private JScrollPane logScroll;
    private JScrollPane outerScroll;
    private JScrollPane paramsScroll;
    private JScrollPane queryScroll;
    private JSeparator separator;
    private JTabbedPane tabbedPane;
    private JTable paramsTable;
    private JTextArea logArea;
    private JTextArea queryArea;


    public QueryPanel(Explorer explorer) {
        super(explorer);
        initComponents();

        titleLabel.setBorder(SwingHelper.getPaddedBorder());

        // Replaces the empty placeholder model installed by initComponents.
        paramsTable.setModel(model);
        // Commits a cell edit when the table loses focus, so a value typed but not confirmed with
        // Enter still reaches the model before Execute is pressed.
        paramsTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        paramsTable.getColumnModel().getColumn(0).setMaxWidth(150);

        // The no-argument constructor passes null, which gives a panel that is not registered for
        // commands.
        if (explorer != null)
            explorer.getEventRouter().register(this, true);
    }


    public QueryPanel() {
        this(null);
    }


    @Override
    public void reload() {
        // Applies the current session styles. Row height is the configured height plus 3 pixels,
        // and resizeTable must follow because the table's preferred height depends on that value.
        SessionSettings styles = ExplorerConfig.getSessionSettings();
        ViewStyle style = styles.getCardsStyle();
        style.applyToComponent(queryArea);
        style.applyToComponent(paramsTable);
        style.applyToComponent(statusLabel);
        paramsTable.setRowHeight(styles.getRowHeight() + 3);
        resizeTable();
        repaint();
    }


    @Override
    public void setVisibleTabs(Set<Code> codes) {
        // Restyles only when the query tab is among the visible ones.
        if (codes.contains(Code.QUERY))
            reload();
    }


    @Override
    public boolean execute(CMD cmd) throws Exception {
        boolean used;
        switch (cmd) {
            case WINDOW_TREE:
            case WINDOW_TABLE:
                executeQuery(cmd);
                used = true;
                break;
            case LOST_FOCUS:
                repaint();
                used = true;
                break;
            default:
                used = false;
        }
        return used;
    }


    @Override
    public boolean canExecute(CMD cmd) {
        // Only the tree and table commands are reported, although execute also handles LOST_FOCUS.
        switch (cmd) {
            case WINDOW_TREE:
            case WINDOW_TABLE:
                return true;
            default:
                return false;
        }
    }


    /**
     * Clears only the text and the status line; parameter values and the log are kept.
     */
    private void clearQuery() {
        queryArea.setText("");
        statusLabel.setText("");
    }


    /**
     * Every failure, including unparsable parameter values and First or Max text, ends in
     * showError instead of propagating.
     */
    private void executeQuery(CMD cmd) {
        try {
            String text = queryArea.getText();
            EntityManager manager = getConnection().getEntityManager();

            // Compiles the query as a Tuple query first, so its hints expose the result elements
            // and the statement type.
            Query rawQuery = manager.createQuery(text, Tuple.class);
            Map hints = rawQuery.getHints();

            TupleElement<?>[] elements =
                (TupleElement<?>[])hints.get("objectdb.tuple-elements");

            Query query = null;
            // A single-element projection is compiled again without a result type, so the results
            // are bare values rather than one-element tuples. Any other projection keeps the tuple
            // query.
            if (elements != null && elements.length == 1)
                query = manager.createQuery(text); // new simple query
            else
                query = rawQuery; // re-use tuple query

            // When the box is checked, both the result cache and the compiled-program cache are
            // switched off for this run only.
            if (disableCacheBox.isSelected()) {
                query.setHint("objectdb.result-cache", false); // forced disable
                query.setHint("objectdb.program-cache", false); // forced disable
            }

            // The lazy result-fetch hint is set on every run, whether or not the cache box is
            // checked.
            query.setHint("objectdb.result-fetch", "LAZY");

            // Both flags are read from the tuple query's hints and unboxed, so both hints must be
            // present; a missing one throws, and showError reports it.
            boolean isUpdate = (Boolean)hints.get("objectdb.jpql.update");
            boolean isDelete = (Boolean)hints.get("objectdb.jpql.delete");

            // AUTO flush mode makes changes still pending in the entity manager visible to the
            // query.
            query.setFlushMode(FlushModeType.AUTO);

            // Values are looked up by Parameter.toString(), the same key ParameterTableModel uses
            // for its rows.
            Map values = model.values;
            for (Object o : query.getParameters()) {
                Parameter p = (Parameter)o;
                String key = p.toString();
                Object value = values.get(key);
                Class type = p.getParameterType();
                Class subtype = (p instanceof QueryParameter ? ((QueryParameter)p).getElementType() : null);
                // Table values arrive as text. Non-String parameter types go through
                // EditorUtil.parseValue with the declared type and, for a QueryParameter, its
                // element type. For example, an Integer parameter whose cell reads 42 is parsed
                // instead of being bound as a string.
                if (type != String.class) { // skip unnecessary parsing
                    String str = (String)value;
                    value = EditorUtil.parseValue(str, type, subtype);
                }
                query.setParameter(p, value);
            }

            // Non-numeric text in either field throws NumberFormatException, which showError
            // reports. The fields start at 0 and 1000000.
            int first = Integer.parseInt(firstField.getText());
            int max = Integer.parseInt(maxField.getText());
            query.setFirstResult(first);
            query.setMaxResults(max);

            statusLabel.setText("");

            // Clears the log tab, so an explanation or error from a previous run is not left
            // visible.
            showExplanation("");

            // The timing covers only execution, not compilation or parameter binding.
            long t = System.currentTimeMillis();
            List result;
            int count;
            String category;
            String item;
            if (isUpdate || isDelete) {
                result = null;
                count = query.executeUpdate();
                // A bulk statement bypasses the persistence context, so the context is cleared and
                // every view is refreshed to keep stale objects off the screen.
                manager.clear(); // because of JPA-QL update/delete
                Explorer.instance.refreshAllViews();
                category = (isUpdate ? "updated" : "deleted");
                item = "entity object";
            } else {
                result = query.getResultList();
                count = result.size();
                category = "returned";
                item = "result";
            }
            t = System.currentTimeMillis() - t;


            // Examples: a select returning one row reads "Query returned one result in 5
            // milliseconds.", a delete of 3 reads "Query deleted 3 entity objects …", and zero
            // rows give "no results". The number appears in bold.
            StringBuilder sb = new StringBuilder(128);
            sb.append("<html>Query ").append(category).append(" ");
            switch (count) {
                case 1:
                    sb.append("<b>one</b> ").append(item);
                    break;
                case 0:
                    sb.append("<b>no</b> ").append(item).append('s');
                    break;
                default:
                    sb.append("<b>").append(count).append("</b> ");
                    sb.append(item).append('s');
                    break;
            }
            sb.append(" in <b>").append(t).append("</b> milliseconds.</html>");
            statusLabel.setText(sb.toString());
            statusLabel.setForeground(Color.BLACK);

            // The explanation hint is read after execution and, when present, replaces the empty
            // log text.
            String explanation =
                (String)query.getHints().get("objectdb.query.explanation");
            if (explanation != null)
                showExplanation(explanation);

            // Only a select opens a window. The elements describe the tuple columns, including the
            // single column when the query was compiled a second time.
            if (result != null)
                sessionHolder.openWindow(cmd, elements, new ResultListNode(this, result));

        } catch (Throwable wrapper) {
            wrapper.printStackTrace();
            showError(wrapper);
        }
    }


    /**
     * Walks to the innermost cause and reports its message in red in the status label, and again
     * under a heading in the log tab.
     */
    private void showError(Throwable wrapper) {
        Throwable error = wrapper;
        while (error.getCause() != null)
            error = error.getCause();

        statusLabel.setText(error.getMessage());
        statusLabel.setForeground(Color.RED);

        StringBuilder sb = new StringBuilder(512);
        sb.append("Query Execution Error").append(StringUtil.NEW_LINE);
        sb.append("=====================").append(StringUtil.NEW_LINE);
        sb.append(error.getMessage());
        // A UserException may carry a context property, which is appended on its own line below
        // the message.
        if (error instanceof UserException) {
            Object context = ((UserException)error).getProperty("context");
            if (context != null)
                sb.append(StringUtil.NEW_LINE).append(context);
        }
        logArea.setText(sb.toString());
        tabbedPane.setSelectedComponent(logScroll);

        // The pos and endPos properties mark the failing range in the query text. For example, pos
        // 7 and endPos 12 select characters 7 to 11, and focus moves to the text area so the
        // selection shows.
        if (error instanceof UserException) {
            UserException uex = (UserException)error;
            Integer pos = (Integer)uex.getProperty("pos");
            Integer endPos = (Integer)uex.getProperty("endPos");
            if (pos != null)
                queryArea.setSelectionStart(pos);
            if (endPos != null)
                queryArea.setSelectionEnd(endPos);
            queryArea.requestFocus();
        }
    }


    private void showExplanation(String text) {
        logArea.setText(text);
        tabbedPane.setSelectedComponent(logScroll);
    }


    /**
     * Runs on every key release in the query area. The parameter list is replaced, but values
     * already entered stay in the model's map under their keys.
     */
    private void reparseParameters() {
        String query = queryArea.getText();
        QueryParser parser = new QueryParser(Config.get(null), query);
        model.parameters = parser.getParameters();
        // The height is recomputed before the change is fired, so the scroll pane fits the new row
        // count.
        resizeTable();
        model.fireTableDataChanged();
    }


    private void resizeTable() {
        // Leaves one spare row beyond the parameters, with a minimum of 2: no parameters give 2
        // rows and three give 4. A width of 0 leaves the width to the grid layout's horizontal
        // fill.
        int rows = Math.max(2, model.parameters.length + 1);
        Dimension size = new Dimension(0, rows * paramsTable.getRowHeight());
        paramsScroll.setPreferredSize(size);
        validate();
    }


    private void showEditDialog(int row) {
        JOptionPane.showMessageDialog(this, "Edit parameter #" + row);
    }


    /**
     * Two-column model holding each parameter's name or position and its typed value. parameters
     * is replaced on every reparse while values is kept, so a value is reused whenever a parameter
     * with the same key reappears.
     */
    static final class ParameterTableModel extends AbstractTableModel {
        Parameter[] parameters = new Parameter[0];
        Map<String,String> paramTexts = new HashMap<String,String>(11, 0.75f);
        Map<String,Object> values = new HashMap<String,Object>(11, 0.75f);

        public int getRowCount() {
            return parameters.length;
        }

        public int getColumnCount() {
            // The count leaves out the last, blank column name, so that column is never shown.
            return columnNames.length - 1;
        }

        @Override
        public String getColumnName(int column) {
            return columnNames[column];
        }

        private static String[] columnNames =
            new String[] {"Parameter", "Value", ""};

        public Object getValueAt(int row, int col) {
            Parameter p;
            switch (col) {
                case 0:
                    p = parameters[row];
                    String name = p.getName();
                    // A positional parameter has no name, so its position is shown instead.
                    Object displayed = (name != null ? name : p.getPosition());
                    return displayed;
                case 1:
                    String key = parameterKey(row);
                    return values.get(key);
                case 2:
                    return null;
                default:
                    throw new InternalException();
            }
        }

        @Override
        public boolean isCellEditable(int row, int col) {
            // Only the value column is editable, and setValueAt enforces this through
            // InternalException.check.
            return col == 1;
        }

        @Override
        public void setValueAt(Object value, int row, int col) {
            InternalException.check(col == 1);
            String key = parameterKey(row);
            values.put(key, value);
        }

        /**
         * Uses the parameter's toString, which is the key executeQuery looks up.
         */
        private String parameterKey(int row) {
            return parameters[row].toString();
        }

    }


    /**
     * Places a title above a scroll pane that holds a grid of, in order: the query label and text,
     * the parameter label and table, the First and Max row, the row with Reset, Disable Cache and
     * Execute, the status line and the Log tab. The listeners attached here are this panel itself.
     */
    private void initComponents() {
        titleLabel = new javax.swing.JLabel();
        outerScroll = new javax.swing.JScrollPane();
        mainPanel = new javax.swing.JPanel();
        queryTextLabel = new javax.swing.JLabel();
        queryScroll = new javax.swing.JScrollPane();
        queryArea = new javax.swing.JTextArea();
        paramsLabel = new javax.swing.JLabel();
        paramsScroll = new javax.swing.JScrollPane();
        paramsTable = new javax.swing.JTable();
        disableCacheBox = new javax.swing.JCheckBox();
        resetButton = new javax.swing.JButton();
        executeButton = new javax.swing.JButton();
        statusLabel = new javax.swing.JLabel();
        tabbedPane = new javax.swing.JTabbedPane();
        logScroll = new javax.swing.JScrollPane();
        logArea = new javax.swing.JTextArea();
        optionsPanel = new javax.swing.JPanel();
        firstLabel = new javax.swing.JLabel();
        firstField = new javax.swing.JFormattedTextField();
        separator = new javax.swing.JSeparator();
        maxLabel = new javax.swing.JLabel();
        maxField = new javax.swing.JFormattedTextField();

        setLayout(new java.awt.BorderLayout());

        titleLabel.setText("Query Execution");
        titleLabel.setOpaque(true);
        add(titleLabel, java.awt.BorderLayout.NORTH);

        // Both scroll bars are turned off, so the outer pane never shows a scroll bar.
        outerScroll.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        outerScroll.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);

        mainPanel.setBackground(new java.awt.Color(240, 240, 240));
        mainPanel.setLayout(new java.awt.GridBagLayout());

        queryTextLabel.setText("<html><b>Query Text (JPQL or JDOQL):</b></html>");
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 5;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new java.awt.Insets(8, 8, 0, 8);
        mainPanel.add(queryTextLabel, gridBagConstraints);

        queryScroll.setPreferredSize(new java.awt.Dimension(110, 87));

        queryArea.setColumns(20);
        queryArea.setRows(5);
        queryArea.setBorder(javax.swing.BorderFactory.createEmptyBorder(4, 4, 4, 4));
        // Key releases in the query area lead to reparsing through keyReleased.
        queryArea.addKeyListener(this);
        queryScroll.setViewportView(queryArea);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 5;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(8, 8, 8, 8);
        mainPanel.add(queryScroll, gridBagConstraints);

        paramsLabel.setText("<html><b>Parameters:</b></html>");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 5;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new java.awt.Insets(8, 8, 0, 8);
        mainPanel.add(paramsLabel, gridBagConstraints);

        // Empty placeholder model; the constructor installs ParameterTableModel in its place.
        paramsTable.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {

            },
            new String [] {

            }
        ));
        // Losing focus clears the table selection through focusLost.
        paramsTable.addFocusListener(this);
        paramsScroll.setViewportView(paramsTable);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 5;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(8, 8, 16, 8);
        mainPanel.add(paramsScroll, gridBagConstraints);

        disableCacheBox.setBackground(new java.awt.Color(240, 240, 240));
        disableCacheBox.setText("Disable Cache");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_END;
        gridBagConstraints.insets = new java.awt.Insets(8, 8, 8, 8);
        mainPanel.add(disableCacheBox, gridBagConstraints);

        resetButton.setText("Reset");
        resetButton.addActionListener(this);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new java.awt.Insets(8, 8, 8, 8);
        mainPanel.add(resetButton, gridBagConstraints);

        executeButton.setText("Execute");
        executeButton.addActionListener(this);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 4;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_END;
        gridBagConstraints.insets = new java.awt.Insets(8, 8, 8, 8);
        mainPanel.add(executeButton, gridBagConstraints);

        // A preferred width of 0 keeps long messages from widening the layout, while the fill
        // gives the label the full grid width.
        statusLabel.setPreferredSize(new java.awt.Dimension(0, 20));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.gridwidth = 5;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(8, 8, 8, 8);
        mainPanel.add(statusLabel, gridBagConstraints);

        logArea.setColumns(20);
        logArea.setFont(new java.awt.Font("Courier New", 0, 12));
        logArea.setRows(5);
        logArea.setBorder(javax.swing.BorderFactory.createEmptyBorder(4, 4, 4, 4));
        logScroll.setViewportView(logArea);

        tabbedPane.addTab("Log", logScroll);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 8;
        gridBagConstraints.gridwidth = 5;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        // The log tab takes all extra vertical space.
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(16, 8, 8, 8);
        mainPanel.add(tabbedPane, gridBagConstraints);

        optionsPanel.setBackground(new java.awt.Color(240, 240, 240));
        optionsPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 8, 0));

        firstLabel.setText("First:");
        optionsPanel.add(firstLabel);

        // The integer format shapes what the user types, but executeQuery parses the raw text
        // itself.
        firstField.setFormatterFactory(new javax.swing.text.DefaultFormatterFactory(new javax.swing.text.NumberFormatter(new java.text.DecimalFormat("#0"))));
        firstField.setText("0");
        firstField.setPreferredSize(new java.awt.Dimension(80, 20));
        optionsPanel.add(firstField);

        optionsPanel.add(separator);

        maxLabel.setText("Max:");
        optionsPanel.add(maxLabel);

        maxField.setFormatterFactory(new javax.swing.text.DefaultFormatterFactory(new javax.swing.text.NumberFormatter(new java.text.DecimalFormat("#0"))));
        maxField.setText("1000000");
        maxField.setPreferredSize(new java.awt.Dimension(80, 20));
        optionsPanel.add(maxField);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.gridwidth = 5;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new java.awt.Insets(16, 0, 16, 0);
        mainPanel.add(optionsPanel, gridBagConstraints);

        outerScroll.setViewportView(mainPanel);

        add(outerScroll, java.awt.BorderLayout.CENTER);

    }

    public void focusGained(FocusEvent focusEvent) {
    }

    public void focusLost(FocusEvent focusEvent) {
        if (focusEvent.getSource() == paramsTable)
            onTableFocusLost(focusEvent);
    }

    /**
     * Reset clears the query text and status, and Execute runs the query.
     */
    public void actionPerformed(ActionEvent actionEvent) {
        if (actionEvent.getSource() == resetButton)
            onReset(actionEvent);
        else if (actionEvent.getSource() == executeButton)
            onExecute(actionEvent);
    }

    public void keyTyped(KeyEvent keyEvent) {
    }

    public void keyReleased(KeyEvent keyEvent) {
        if (keyEvent.getSource() == queryArea)
            onQueryKeyReleased(keyEvent);
    }

    public void keyPressed(KeyEvent keyEvent) {
    }


    private void onReset(ActionEvent actionEvent) {
        clearQuery();
    }

    private void onExecute(ActionEvent actionEvent) {
        // The button passes WINDOW_FOCUS, a command that execute does not accept, so this is the
        // only path by which it reaches openWindow.
        executeQuery(CMD.WINDOW_FOCUS);
    }

    private void onQueryKeyReleased(KeyEvent keyEvent) {
        reparseParameters();
    }

    private void onTableFocusLost(FocusEvent focusEvent) {
        // Clears the selection, so no row stays highlighted after focus leaves the table.
        paramsTable.getSelectionModel().clearSelection();
    }

}
