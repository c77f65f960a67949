/*
 * Edits a date and time in a dialog with separate inputs for day, month, year, hour, minute,
 * second and millisecond. setValue splits the value into these inputs through a Calendar, and
 * getCellEditorValue rebuilds a Date from them and converts it to the class given at construction.
 * Each numeric input is a BoundedField whose document rejects keystrokes that would push the text
 * past its length or range. A shared key listener enables the dialog's OK button only while every
 * numeric input holds a valid number.
 */
package com.fenvedex.editor;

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

import com.fenvedex.ui.CommonUtil;

// A date editor.
public final class DateEditor extends DialogCellEditor
{
    private DatePanel panel = new DatePanel(this);
    /**
     * The class of the edited value, matched by name when the result is converted; null gives the
     * plain Date.
     */
    private Class valueClass;

    // Constructor.
    public DateEditor(Class cls)
    {
        super("Date Editing"); // NON-NLS
        valueClass = cls;
    }

    // Creates the actual cell editor component.
    JComponent createEditorComponent()
    {
        return panel;
    }
    
    // Sets the value to be edited.
    public void setValue(Object value)
    {
        // The value must be a Date; the java.sql types are accepted because they extend Date.
        panel.setDate((Date) value);
    }

    // Returns the value after editing.
    public Object getCellEditorValue()
    {
        Date value = panel.getDate();
        
        if(valueClass == null)
            return value;

        String id = valueClass.getName();

        if(id.equals("java.util.Date"))
            return value;

        // Only the millisecond instant carries over, so a java.sql result holds the same instant
        // as the edited Date; any other Date subclass falls back to the plain Date.
        long millis = value.getTime();

        if(id.equals("java.sql.Date"))
            return new java.sql.Date(millis);
        else if(id.equals("java.sql.Time"))
            return new Time(millis);
        else if(id.equals("java.sql.Timestamp"))
            return new Timestamp(millis);
        else
            return value;
    }

    static final class DatePanel extends JPanel
    {
        private BoundedField dayField;
        private JComboBox monthBox;
        private BoundedField yearField;
        private BoundedField hourField;
        private BoundedField minuteField;
        private BoundedField secondField;
        private BoundedField millisField;
        /**
         * The inputs checked by the key listener; the month combo box is left out because it holds
         * no typed text.
         */
        BoundedField[] fields;

        final DateEditor editor;

        // Constructor.
        DatePanel(DateEditor editor)
        {
            this.editor = editor;
            
            // The day allows 1..31 in every month; getDate clamps it to the month's last day.
            dayField = new BoundedField(1, 31, 2);
            monthBox = new JComboBox(CommonUtil.getMonthNames());
            yearField = new BoundedField(0, 9999, 4);
            hourField = new BoundedField(0, 23, 2);
            minuteField = new BoundedField(0, 59, 2);
            secondField = new BoundedField(0, 59, 2);
            millisField = new BoundedField(0, 999, 3);
            fields = new BoundedField[] {dayField, yearField, hourField, minuteField, secondField, millisField};

            setBackground(Color.lightGray);
            setLayout(new GridLayout(2, 1));

            JPanel panel1 = new JPanel();
            panel1.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 7));
            panel1.add(new JLabel("Date:")); // NON-NLS
            panel1.add(dayField);
            panel1.add(new JLabel("-"));
            panel1.add(monthBox);
            panel1.add(new JLabel("-"));
            panel1.add(yearField);
            add(panel1);

            JPanel panel2 = new JPanel();
            panel2.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));
            panel2.add(new JLabel("Time:")); // NON-NLS
            panel2.add(hourField);
            panel2.add(new JLabel(":"));
            panel2.add(minuteField);
            panel2.add(new JLabel(":"));
            panel2.add(secondField);
            panel2.add(new JLabel(":"));
            panel2.add(millisField);
            add(panel2);

            // Enables the OK button only while all fields are valid
            KeyAdapter strongListener = new KeyAdapter()
                {
                    public void keyReleased(KeyEvent e)
                    {
                        // Every key release rescans all inputs, so the OK state follows the latest
                        // edit in any of them.
                        boolean valid = true;
                        int q = fields.length;

                        while(q-- > 0)
                            if(!fields[q].hasValidText())
                            {
                                valid = false;
                                break;
                            }
                        editor.okButton.setEnabled(valid);
                    }
                };
            int i = fields.length;

            while(i-- > 0)
                fields[i].addKeyListener(strongListener);
        }
    
        // Displays a given date in the dialog box.
        void setDate(Date date)
        {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);

            // Only minute, second and millisecond are zero-padded, and only to two digits: 5
            // minutes shows as 05, and 7 milliseconds as 07, not 007.
            dayField.setText(formatField(calendar, Calendar.DAY_OF_MONTH, false));
            // Calendar months are zero-based, so the field value is used directly as the combo box
            // index.
            monthBox.setSelectedIndex(calendar.get(Calendar.MONTH));
            yearField.setText(formatField(calendar, Calendar.YEAR, false));
            hourField.setText(formatField(calendar, Calendar.HOUR_OF_DAY, false));
            minuteField.setText(formatField(calendar, Calendar.MINUTE, true));
            secondField.setText(formatField(calendar, Calendar.SECOND, true));
            millisField.setText(formatField(calendar, Calendar.MILLISECOND, true));
        }
    
        // Formats a field value.
        private String formatField(Calendar calendar, int id, boolean sign)
        {
            String text = Integer.toString(calendar.get(id));

            if(sign)
                while(text.length() < 2)
                    text = '0' + text;
            return text;
        }
    
        // Returns the date settings selected in the dialog box.
        Date getDate()
        {
            int year = parseOrZero(yearField.getText());
            int month = monthBox.getSelectedIndex();
            int day = parseOrZero(dayField.getText());
            int hour = parseOrZero(hourField.getText());
            int minute = parseOrZero(minuteField.getText());
            int second = parseOrZero(secondField.getText());
            int millis = parseOrZero(millisField.getText());
        
            Calendar calendar = Calendar.getInstance();
            // The day is set to 1 first so that the year and month are fixed before the day is
            // clamped; setting 31 directly in a 30-day month would roll over into the next month
            // in a lenient calendar.
            calendar.set(year, month, 1, hour, minute, second);
            // Example: day 31 in a month whose actual maximum is 30 is stored as 30.
            calendar.set(Calendar.DAY_OF_MONTH,
                         Math.min(day, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
            // Milliseconds are set explicitly because getInstance starts from the current time,
            // whose milliseconds would otherwise remain.
            calendar.set(Calendar.MILLISECOND, millis);

            return calendar.getTime();
        }

        // The value of the field or zero if there's an error.
        private int parseOrZero(String text)
        {
            try
            {
                return Integer.parseInt(text);
            }
            catch(NumberFormatException e)
            {
                // Empty or non-numeric text yields 0, so an unfinished input gives a value rather
                // than an exception.
                return 0;
            }
        }
    }

    static final class BoundedField extends JTextField
    {
        // Constructor.
        BoundedField(int min, int max, int length)
        {
            // The document is created before the field, so its owner link is set only afterwards;
            // until then insertString ignores every insertion.
            super(new BoundedDocument(min, max, length), "", length);
            ((BoundedDocument) getDocument()).owner = this;
        }
    
        public boolean hasValidText()
        {
            try
            {
                ((BoundedDocument) getDocument()).checkValue(getText());
                return true;
            }
            catch(Exception e)
            {
                // Any exception counts as invalid, including a number too large for an int.
                return false;
            }
        }
    }

    private static final class BoundedDocument extends PlainDocument
    {
        private int minValue, maxValue, maxLength;
        /**
         * The text field that uses this document; it is needed to restore the caret after a
         * rejected insertion.
         */
        JTextField owner;
    
        // Constructor.
        BoundedDocument(int min, int max, int length)
        {
            minValue = min;
            maxValue = max;
            maxLength = length;
        }
    
        // Inserts substring only into valid strings.
        public void insertString(int offset, String string, AttributeSet attr)
        {
            if(owner == null)
                return;
            try
            {
                // The old text and caret position are saved so that a rejected insertion can be
                // undone.
                String text = getText(0, getLength());
                int caret = (owner != null) ? owner.getCaretPosition() : 0;
                
                try
                {
                    super.insertString(offset, string, attr);
                    String newText = getText(0, getLength());
                    // A lone 0 is let through so a leading zero can be typed, for example 0 then 5
                    // giving 05 in the day field; in inputs whose minimum is above 0, hasValidText
                    // still reports the 0 as invalid until more digits follow.
                    if(!newText.equals("0"))
                        checkValue(newText);
                }
                catch(NumberFormatException e)
                {
                    // Example: with 3 in the day field, typing 5 gives 35, which exceeds 31, so
                    // the text reverts to 3, the caret is restored and a beep sounds.
                    remove(0, getLength());
                    super.insertString(0, text, null);
                    owner.setCaretPosition(caret);
                    Toolkit.getDefaultToolkit().beep();
                }
            }
            catch(BadLocationException e)
            {
                // Do nothing.
            }
        }
    
        // Checks the validity of a value.
        void checkValue(String value)
        {
            int length = value.length();
        
            // Length is checked before range, so 007 in a two-character minute field is refused
            // even though 7 is in range.
            if(length == 0 || length > maxLength)
                throw new NumberFormatException();
            // Non-numeric text makes parseInt throw the same NumberFormatException, which callers
            // treat as a rejection.
            int numValue = Integer.parseInt(value);
            if(numValue < minValue || numValue > maxValue)
                throw new NumberFormatException();
        }
    }
}
