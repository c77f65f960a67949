/*
 * Edits a date-valued table cell through a dialog panel with numeric text fields for day, year,
 * hour, minute, second and millisecond, plus a month combo box. setEditorValue splits the incoming
 * Date into the fields through a Calendar. Each keystroke is checked by a RangeDocument, which
 * reverts text that is too long or out of range. A key listener enables the dialog's OK button
 * only while every numeric field is in range. getCellEditorValue rebuilds a Date from the fields
 * and converts it to the requested java.util.Date or java.sql subclass.
 */
package com.fenvedex.ui;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A cell editor for use with all the java.util.Date classes.
 * It has numeric fields for the date and time parts and a combo box 
 * (for the months). 
*/
 
public final class DateCellEditor extends DialogCellEditor
{
    /**
     * Target class of the edited cell, compared by name in getCellEditorValue; null means a plain
     * java.util.Date is returned.
     */
    private Class type;
    /**
     * Built once per editor and reused for every edit; its fields keep their old values until
     * setEditorValue refills them.
     */
    private DatePanel panel = new DatePanel();
    
    /**
     * The actual date editor panel. The OK button is disabled if some fields
     * includes invalid input.
     */
    private final class DatePanel extends JPanel
    {
        /**
         * Each NumberField takes a minimum, a maximum and a maximum digit count; the month combo
         * index 0 to 11 matches Calendar.MONTH directly.
         */
        private NumberField dayField = new NumberField(1, 31, 2);
        private JComboBox monthBox = new JComboBox(EditorUtil.getMonthNames());
        private NumberField yearField = new NumberField(0, 9999, 4);
        private NumberField hourField = new NumberField(0, 23, 2);
        private NumberField minuteField = new NumberField(0, 59, 2);
        private NumberField secondField = new NumberField(0, 59, 2);
        private NumberField millisecondField = new NumberField(0, 999, 3);
        /**
         * These are the fields the key listener checks; monthBox is left out because it offers
         * only fixed choices.
         */
        NumberField[] fields = {dayField, yearField, hourField, minuteField, 
                                secondField, millisecondField};
        
        DatePanel()
        {
            setBackground(Color.lightGray);
            setLayout(new GridLayout(2, 1));
                        
            JPanel panel = new JPanel();
            panel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 7));
            panel.add(new JLabel("Date:"));
            panel.add(dayField);
            panel.add(new JLabel("-"));
            panel.add(monthBox);
            panel.add(new JLabel("-"));
            panel.add(yearField);
            add(panel);
                                        
            panel = new JPanel();
            panel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));
            panel.add(new JLabel("Time:"));
            panel.add(hourField);
            panel.add(new JLabel(":"));
            panel.add(minuteField);
            panel.add(new JLabel(":"));
            panel.add(secondField);
            panel.add(new JLabel(":"));
            panel.add(millisecondField);
            add(panel);
                
            KeyAdapter listener = new KeyAdapter()
            {
               // Scans the fields from last to first and stops at the first one out of range, so a
               // single emptied field or a day of 0 disables OK.
               public void keyReleased(KeyEvent e)
               {
                  boolean option = true;
                  for (int i = fields.length;  i-- > 0; )
                  {
                     if (!fields[i].isInRange())
                     {
                        option = false;
                        break;
                     }
                  }
                  okButton.setEnabled(option);
               }
            };
            
            // Only the numeric fields get the listener, so changing the month alone does not
            // re-evaluate the OK button.
            for (int i = fields.length;  i-- > 0; )
               fields[i].addKeyListener(listener);
       }
       
        void setDate(Date value)
        {
            // Uses the default time zone, so the fields show local wall-clock values of the Date.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(value);            
            dayField.setText(formatField(calendar, Calendar.DAY_OF_MONTH, false));
            monthBox.setSelectedIndex(calendar.get(Calendar.MONTH));
            yearField.setText(formatField(calendar, Calendar.YEAR, false));
            hourField.setText(formatField(calendar, Calendar.HOUR_OF_DAY, false));
            // Only minute, second and millisecond are padded, and only to two digits: 5 becomes
            // "05", and a millisecond of 7 shows as "07", not "007".
            minuteField.setText(formatField(calendar, Calendar.MINUTE, true));
            secondField.setText(formatField(calendar, Calendar.SECOND, true));
            millisecondField.setText(formatField(calendar, Calendar.MILLISECOND, true));
        }
        
        private String formatField(Calendar calendar, int pos, boolean pad)
        {
            String value = Integer.toString(calendar.get(pos)); 
            if (pad)
            {
                while (value.length() < 2)
                    value = "0" + value;
            }
            return value;
        }
        
        Date getDate()
        {
            // Text that fails to parse, including an emptied field, becomes 0 through parseField.
            int year = parseField(yearField.getText());
            int month = monthBox.getSelectedIndex();
            int day = parseField(dayField.getText());
            int hour = parseField(hourField.getText());
            int minute = parseField(minuteField.getText());
            int second = parseField(secondField.getText());
            int millisecond = parseField(millisecondField.getText());
            Calendar calendar = Calendar.getInstance();
            // The day is first set to 1 so that getActualMaximum below measures the chosen month
            // and year.
            calendar.set(year, month, 1, hour, minute, second);
            // Clamps the day to the month's length, so day 31 in Feb 2023 gives Feb 28; a day of 0
            // is not raised, and the lenient default Calendar resolves it to the previous month's
            // last day.
            calendar.set(Calendar.DAY_OF_MONTH,
                         Math.min(day, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
            // The six-argument set leaves milliseconds untouched, so without this line the current
            // time's milliseconds from getInstance would remain.
            calendar.set(Calendar.MILLISECOND, millisecond);
            return calendar.getTime();     
        }
        
        private int parseField(String text)
        {
            try
            {
                return Integer.parseInt(text);
            }
            catch (NumberFormatException e)
            {
                return 0;
            }
        }
    }
    
    /**
     * A text field allowing editing only numeric values in 
     * a specific range and length. The validation is done 
     * by its Document (see below).
    */
    
    private final static class NumberField extends JTextField 
    { 
        /**
         * insertString ignores every insert until the document's back-reference to this field is
         * set, which happens right after super returns.
         */
        NumberField(int min, int max, int len) 
        {
            super(new RangeDocument(min, max, len), "", len);
            ((RangeDocument) getDocument()).component = this;
        }
        
        /**
         * Runs the document's checkValue on the whole text; any exception, including one for an
         * empty field, counts as out of range.
         */
        public boolean isInRange()
        {
           try
           {
              RangeDocument doc = (RangeDocument) getDocument();
              doc.checkValue(getText());
              return true;
           }
           catch (Exception e)
           {
              return false;
           }
        }
    }
    
    /**
     * A Document capable of accepting only values in a specific range and length.
    */
    
    private final static class RangeDocument extends PlainDocument
    {
        private int min;
        private int max;
        private int maxLength;
        /**
         * Owner text field, used to save and restore the caret when an insert is reverted.
         */
        JTextField component;
        
        RangeDocument(int min, int max, int maxLength)
        {
            this.min = min;
            this.max = max;
            this.maxLength = maxLength;
        }
        
        /**
         * Inserts first and then validates the whole result; on failure it restores the saved text
         * and caret and beeps. For the hour field, typing 5 after "2" yields "25", which is above
         * 23, so the field reverts to "2".
         */
        public void insertString(int pos, String value, AttributeSet attr)
        {
            if (component == null)
               return;
            try
            {
                String before = getText(0, getLength());
                int caret = (component != null)? component.getCaretPosition(): 0; 
                try
                {
                    super.insertString(pos, value, attr);
                    String after = getText(0, getLength());
                    // A lone "0" passes even where min is 1, as in the day field, so the user can
                    // go on to type "05"; isInRange still rejects it, which keeps OK disabled.
                    if (!after.equals("0"))
                        checkValue(after);
                }
                catch (NumberFormatException e)
                {
                    remove(0, getLength());
                    // Calls super directly so that restoring the old text is not validated again.
                    super.insertString(0, before, null);
                    component.setCaretPosition(caret);
                    Toolkit.getDefaultToolkit().beep();
                }
            }
            catch (BadLocationException e)
            {}
        }
        
        /**
         * Throws NumberFormatException when the text is empty, longer than maxLength, non-numeric
         * or outside min to max; for example, year "12345" fails on length before it is parsed.
         */
        void checkValue(String text)
        {
            int len = text.length(); 
            if (len == 0 || len > maxLength)
                throw new NumberFormatException();
            int value = Integer.parseInt(text);
            if (value < min || value > max)
                throw new NumberFormatException();
        }
    }
    
    /**
     * Creates a new cell editor for the specified type.
    */
    
    public DateCellEditor(Class type)
    {
        super("Date Editing");
        this.type = type;
    }
    
    @Override
    JComponent createEditorComponent()
    {
        return panel;
    }
    
    @Override
    public void setEditorValue(Object value)
    {
        // The cast fails for any value that is not a java.util.Date or one of its subclasses.
        panel.setDate((Date)value);
    }
        
    @Override
    public Object getCellEditorValue() 
    {
        Date value = panel.getDate();
        if (type == null)
            return value;
        // Compares class names, so only these four exact types are told apart; any other Date
        // subclass gets a plain java.util.Date.
        String name = type.getName();
        if (name.equals("java.util.Date"))
            return value;            
        // Each java.sql value is built from the same epoch milliseconds, so it carries the full
        // instant, including the entered time.
        long val = value.getTime();
        if (name.equals("java.sql.Date"))
            return new java.sql.Date(val);
        if (name.equals("java.sql.Time"))
            return new Time(val);
        if (name.equals("java.sql.Timestamp"))
            return new Timestamp(val);
        return value;   
    }
}
